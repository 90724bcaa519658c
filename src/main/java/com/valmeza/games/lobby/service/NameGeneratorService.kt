package com.valmeza.games.lobby.service

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.random.Random

/**
 * Сервис генерации случайных имен из трех частей: прилагательное, существительное, число
 * Пример: "Серый котик 42", "Большой дом 15"
 * Поддерживает мультиязычность с использованием текстовых файлов
 */
class NameGeneratorService {
    // Кэш для загруженных ресурсов
    private val adjectivesCache = mutableMapOf<String, List<String>>()
    private val nounsCache = mutableMapOf<String, List<String>>()

    val supportedLanguages = listOf("en", "ru", "es", "de", "fr", "ko", "ja", "zh")
    private val defaultLanguage = "en"

    /**
     * Генерирует случайное имя из трех частей для указанного языка
     * Формат: [Прилагательное] [Существительное] [Число]
     * Например: "Серый котик 42"
     */
    fun generateName(language: String = defaultLanguage): String {
        // Unsupported language codes silently fall back to the English word lists.
        val lang = if (supportedLanguages.contains(language)) language else defaultLanguage

        val adjectives = getAdjectives(lang)
        val nouns = getNouns(lang)

        // An empty list, such as one from a missing resource file, makes Random.nextInt(0) throw
        // IllegalArgumentException.
        val adjective = adjectives[Random.nextInt(adjectives.size)]
        val noun = nouns[Random.nextInt(nouns.size)]
        // Range 0..99, zero-padded to two digits: 7 becomes "07".
        val number = String.format("%02d", Random.nextInt(100))

        return "$adjective $noun $number"
    }

    /**
     * Переводит существующее имя на другой язык
     * @param name исходное имя на английском
     * @param targetLanguage целевой язык
     */
    fun translateName(name: String, targetLanguage: String): String {
        // Если запрошен язык по умолчанию, возвращаем исходное имя
        if (targetLanguage == defaultLanguage) {
            return name
        }

        try {
            val parts = name.split(" ")
            // Only the first three space-separated parts are used, so a word containing a space is
            // not found and the name comes back unchanged.
            if (parts.size >= 3) {
                val adjective = parts[0]
                val noun = parts[1]
                val number = parts[2]

                // Находим индексы слов в исходных списках
                val adjectives = getAdjectives(defaultLanguage)
                val nouns = getNouns(defaultLanguage)

                val adjectiveIndex = adjectives.indexOf(adjective)
                val nounIndex = nouns.indexOf(noun)

                // Translation relies on line N of every language file holding the same word; blank
                // lines are dropped on load, which shifts this alignment.
                if (adjectiveIndex != -1 && nounIndex != -1) {
                    // Получаем переводы по тем же индексам
                    val translatedAdjectives = getAdjectives(targetLanguage)
                    val translatedNouns = getNouns(targetLanguage)

                    // Используем индексы для получения аналогичных слов на другом языке
                    if (adjectiveIndex < translatedAdjectives.size && nounIndex < translatedNouns.size) {
                        val translatedAdjective = translatedAdjectives[adjectiveIndex]
                        val translatedNoun = translatedNouns[nounIndex]

                        return "$translatedAdjective $translatedNoun $number"
                    }
                }
            }
        } catch (e: Exception) {
            // В случае ошибки возвращаем исходное имя
        }

        return name
    }

    /**
     * Получает список прилагательных для указанного языка
     */
    private fun getAdjectives(language: String): List<String> {
        // Whatever loads is cached, including an empty list for a missing file, so a failed load
        // is never retried.
        return adjectivesCache.getOrPut(language) {
            loadResourceFile("names/$language/adjectives.txt")
        }
    }

    /**
     * Получает список существительных для указанного языка
     */
    private fun getNouns(language: String): List<String> {
        return nounsCache.getOrPut(language) {
            loadResourceFile("names/$language/nouns.txt")
        }
    }

    /**
     * Загружает содержимое текстового файла ресурсов
     */
    private fun loadResourceFile(path: String): List<String> {
        val items = mutableListOf<String>()
        try {
            val inputStream = this::class.java.classLoader.getResourceAsStream(path)
            if (inputStream != null) {
                // The word lists are UTF-8; lines are trimmed and blank ones skipped.
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        val trimmedLine = line!!.trim()
                        if (trimmedLine.isNotEmpty()) {
                            items.add(trimmedLine)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An error partway through discards the lines already read.
            return emptyList()
        }
        return items
    }
}
