package com.valmeza.common.store

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File
import java.io.IOException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * LocalStore implementation that stores data in a JSON file.
 */
open class FileBasedLocalStore : LocalStore {

    private val log: Logger = LoggerFactory.getLogger(FileBasedLocalStore::class.java)
    private val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    private val dataMap = mutableMapOf<String, Any>()
    /**
     * Relative to the working directory; only used until init replaces it.
     */
    private var file = File("settings.json")

    // to init this implementation with a filename
    fun init(filename: String) {
        // init reads the file immediately, so values already on disk are visible before the first
        // get.
        file = File(filename)
        load()
    }

    /**
     * Loads data from the JSON file.
     */
    override fun load() {
        // A missing file leaves the in-memory map unchanged; the first save creates it.
        if (!file.exists()) {
            log.info("Store file does not exist: ${file.absolutePath}")
            return
        }

        try {
            val content = file.readText()
            // Empty content is skipped rather than parsed, keeping the current entries.
            if (content.isNotEmpty()) {
                val loadedData: Map<String, Any> = objectMapper.readValue(content)
                // Cleared only after parsing succeeds, so a bad file never wipes existing entries.
                dataMap.clear()
                dataMap.putAll(loadedData)
                log.info("Loaded data from ${file.absolutePath}")
            }
        } catch (e: IOException) {
            log.error("Failed to load data from ${file.absolutePath}", e)
        } catch (e: Exception) {
            log.error("Error parsing JSON from ${file.absolutePath}", e)
        }
    }

    /**
     * Saves data to the JSON file.
     */
    override fun save() {
        try {
            // Ensure parent directories exist
            file.parentFile?.mkdirs()

            // Write data to file
            val json = objectMapper.writeValueAsString(dataMap)
            // The whole map is rewritten each time, including keys loaded earlier.
            file.writeText(json)
            log.info("Saved data to ${file.absolutePath}")
        } catch (e: IOException) {
            log.error("Failed to save data to ${file.absolutePath}", e)
        } catch (e: Exception) {
            log.error("Error converting data to JSON", e)
        }
    }

    override fun put(key: String, value: Any) {
        dataMap[key] = value
    }

    override fun get(key: String): Any? = dataMap[key]

    override fun delete(key: String) {
        dataMap.remove(key)
    }

    // A value of another type than the default, such as an Int read back from JSON for a Long
    // default, gives the default.
    @Suppress("UNCHECKED_CAST")
    override fun <T> getOr(key: String, defaultValue: T): T =
        dataMap[key]?.takeIf { defaultValue == null || defaultValue::class.java.isInstance(it) } as? T ?: defaultValue
}
