/*
 * Persists high scores in a LocalStore, with one key per pair of game duration and figure type.
 * Saving groups entries by that pair and serialises each group to JSON. Each value is stored as
 * base64 JSON, a dot, and a base64 SHA-256 checksum of that JSON. Loading walks every duration in
 * GAME_DURATIONS for both figure types, skips keys that are missing, malformed or fail the
 * checksum, and merges the rest sorted by score. The standard and advanced loaders filter that
 * merged result.
 */
package com.valmeza.tetris.highscore

import com.valmeza.common.store.LocalStore
import com.valmeza.tetris.ui.states.TetrisNewGameState
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import java.security.MessageDigest
import java.util.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EnhancedHighScoreStore(private val localStore: LocalStore) : HighScoreStore {

    companion object {
        // ============ High Scores Storage ============
        private const val ENHANCED_HIGH_SCORES_KEY_PREFIX = "tetris_enhanced_high_scores"
    }

    private val log: Logger = LoggerFactory.getLogger(EnhancedHighScoreStore::class.java)
    /**
     * The Kotlin module lets Jackson build Kotlin classes such as HighScoreTable through their
     * constructors.
     */
    private val objectMapper: ObjectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())

    init {
        // Unknown JSON properties are ignored, so stored data with extra fields still parses.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    private fun getEnhancedHighScoreKey(gameDurationMinutes: Int, useAdvancedFigures: Boolean): String {
        // For example, 5 minutes with advanced figures gives the key
        // tetris_enhanced_high_scores_5min_advanced.
        return "${ENHANCED_HIGH_SCORES_KEY_PREFIX}_${gameDurationMinutes}min_${if (useAdvancedFigures) "advanced" else "standard"}"
    }

    private fun calculateChecksum(data: String): String {
        val messageDigest = MessageDigest.getInstance("SHA-256")
        val hashBytes = messageDigest.digest(data.toByteArray())
        return Base64.getEncoder().encodeToString(hashBytes)
    }

    private fun encodeData(jsonData: String): String {
        val encoder = Base64.getEncoder()
        val encodedData = encoder.encodeToString(jsonData.toByteArray())
        val checksum = calculateChecksum(jsonData)
        // The standard Base64 alphabet has no dot, so decodeData can split on it into exactly two
        // parts.
        return "$encodedData.$checksum"
    }

    private fun decodeData(encodedData: String): String? {
        return try {
            // Any count of dots other than one yields null.
            val parts = encodedData.split(".")
            if (parts.size != 2) {
                log.error("Invalid encoded data format: expected base64.checksum")
                return null
            }

            val (base64Data, expectedChecksum) = parts
            val decodedBytes = Base64.getDecoder().decode(base64Data)
            val decodedData = String(decodedBytes)

            // The checksum is recomputed over the decoded JSON and compared as base64 text. A
            // mismatch rejects that key's whole table.
            val actualChecksum = calculateChecksum(decodedData)
            if (actualChecksum != expectedChecksum) {
                log.error("Checksum verification failed for enhanced high scores")
                return null
            }

            decodedData
        } catch (e: Exception) {
            log.error("Failed to decode enhanced high scores data", e)
            null
        }
    }

    override fun saveHighScores(highScores: HighScoreTable) {
        try {
            // Configurations with no entries in highScores are not written at all, so whatever is
            // stored under their keys stays untouched.
            val scoresByConfig = highScores.entries
                .groupBy { Pair(it.gameDurationMinutes, it.usedAdvancedFigures) }

            scoresByConfig.forEach { (config, entries) ->
                val (gameDurationMinutes, usedAdvancedFigures) = config
                val table = HighScoreTable().apply {
                    entries.forEach { addScore(it) }
                }

                val key = getEnhancedHighScoreKey(gameDurationMinutes, usedAdvancedFigures)
                val jsonData = objectMapper.writeValueAsString(table)
                val encodedData = encodeData(jsonData)
                localStore.put(key, encodedData)
            }

            // The store is saved once, after every key has been put.
            localStore.save()
            log.info("Enhanced high scores saved successfully with encoding and checksum")
        } catch (e: Exception) {
            // Failures are only logged, and the caller gets no signal that the save failed.
            log.error("Failed to save enhanced high scores", e)
        }
    }

    override fun loadHighScores(): HighScoreTable {
        return try {
            val combinedTable = HighScoreTable()
            // Only durations in GAME_DURATIONS are read. Keys saved for any other duration are
            // never merged.
            val gameDurations = TetrisNewGameState.GAME_DURATIONS
            val figureTypes = listOf(false, true) // false = standard, true = advanced

            gameDurations.forEach { gameDurationMinutes ->

                figureTypes.forEach { useAdvanced ->
                    val key = getEnhancedHighScoreKey(gameDurationMinutes, useAdvanced)
                    // A stored value that is not a String is treated as absent.
                    val encodedData = localStore.get(key) as? String

                    if (!encodedData.isNullOrEmpty()) {
                        // This per-key catch keeps one corrupt key from dropping the others.
                        try {
                            val decodedData = decodeData(encodedData)
                            if (decodedData != null) {
                                val configTable = objectMapper.readValue<HighScoreTable>(decodedData)
                                // Every configuration keeps its own entries; the 30 cap is per key
                                combinedTable.entries.addAll(configTable.entries)
                            } else {
                                log.warn("Failed to decode enhanced high scores for key: $key")
                            }
                        } catch (e: Exception) {
                            log.error("Failed to parse enhanced high scores for key: $key", e)
                        }
                    }
                }
            }

            // The sort is stable, so equal scores keep the order they were read in: durations in
            // list order, standard before advanced.
            combinedTable.apply { entries.sortByDescending { it.score } }
        } catch (e: Exception) {
            log.error("Failed to load enhanced high scores", e)
            HighScoreTable()
        }
    }

    override fun loadStandardHighScores(): HighScoreTable {
        // Each call runs a full load, decoding and parsing every key before filtering.
        val allHighScores = loadHighScores()
        val standardTable = HighScoreTable()

        standardTable.entries.addAll(allHighScores.entries.filter { !it.usedAdvancedFigures })

        return standardTable
    }

    override fun loadAdvancedHighScores(): HighScoreTable {
        val allHighScores = loadHighScores()
        val advancedTable = HighScoreTable()

        advancedTable.entries.addAll(allHighScores.entries.filter { it.usedAdvancedFigures })

        return advancedTable
    }

    override fun loadHighScoresForConfiguration(gameDurationMinutes: Int, useAdvancedFigures: Boolean): HighScoreTable {
        return try {
            val key = getEnhancedHighScoreKey(gameDurationMinutes, useAdvancedFigures)
            val encodedData = localStore.get(key) as? String

            if (encodedData.isNullOrEmpty()) {
                HighScoreTable()
            } else {
                val decodedData = decodeData(encodedData)
                if (decodedData != null) {
                    // The stored table is returned as parsed, with no sorting here.
                    objectMapper.readValue<HighScoreTable>(decodedData)
                } else {
                    log.warn("Failed to decode enhanced high scores for configuration: $gameDurationMinutes minutes, advanced figures: $useAdvancedFigures")
                    HighScoreTable()
                }
            }
        } catch (e: Exception) {
            log.error("Failed to load enhanced high scores for configuration: $gameDurationMinutes minutes, advanced figures: $useAdvancedFigures", e)
            HighScoreTable()
        }
    }
}
