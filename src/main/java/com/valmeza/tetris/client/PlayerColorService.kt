/*
 * Resolves a player colour name to a ColorRGBA by looking it up in a map loaded once from the
 * player-colors.properties classpath resource, first by exact key and then ignoring case. When no
 * entry matches, it returns a random opaque colour that is cached per name, so the same name keeps
 * the same colour while the process runs. All state lives in the companion object, so every caller
 * shares the loaded map and the random-colour cache.
 */
package com.valmeza.tetris.client

import com.jme3.math.ColorRGBA
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.InputStreamReader
import java.util.Properties
import kotlin.random.Random

/**
 * Service for mapping player color names to ColorRGBA values using a properties file.
 */
class PlayerColorService {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(PlayerColorService.Companion::class.java)

        /** In-memory cache of key -> ColorRGBA mappings to preserve consistent random colors */
        private val randomColorCache = mutableMapOf<String, ColorRGBA>()

        /**
         * Get ColorRGBA for a given color name or generate random color
         * colorName e.g. "red", "blue", etc.
         * Properties file should have format: colorName = r,g,b,a
         */
        fun getColorByName(colorName: String?): ColorRGBA {
            // Null and blank names all share the cache key "default", so they get one common
            // random colour.
            if (colorName == null || colorName.isBlank()) {
                return generateRandomColor("default")
            }
            val colorMap = loadColorMappings()
            colorMap[colorName]?.let { return it }
            // This only runs after the exact lookup misses; if several keys differ only by case,
            // the first one the iteration reaches wins.
            val matchedEntry = colorMap.entries.find { it.key.equals(colorName, ignoreCase = true) }
            if (matchedEntry != null) return matchedEntry.value

            log.debug("Color not found: '$colorName', using cached random color")
            return generateRandomColor(colorName)
        }

        /**
         * This is null until the first load. After that it holds whatever was parsed, even an
         * empty map from a missing or unreadable file, so loading is never retried.
         */
        private var colorMap: Map<String, ColorRGBA>? = null

        private fun loadColorMappings(): Map<String, ColorRGBA> {
            colorMap?.let { return it }
            val map = mutableMapOf<String, ColorRGBA>()

            try {
                val resourceStream = PlayerColorService::class.java.classLoader.getResourceAsStream("player-colors.properties")
                if (resourceStream != null) {
                    val properties = Properties()
                    InputStreamReader(resourceStream).use { properties.load(it) }
                    for ((key, value) in properties) {
                        try {
                            // A value such as "1,0,0,1" yields four floats and is kept. Other
                            // counts are skipped silently, and a non-numeric part throws, which
                            // drops only that entry.
                            val components = (value as String).split(",").map { it.toFloat() }
                            if (components.size == 4) {
                                val color = ColorRGBA(components[0], components[1], components[2], components[3])
                                map[key.toString()] = color
                            }
                        } catch (e: Exception) {
                            log.warn("Failed to parse color: $key = $value", e)
                        }
                    }
                    log.info("Loaded ${map.size} color mappings")
                } else {
                    log.warn("Could not find player-colors.properties file")
                }
            } catch (e: Exception) {
                log.error("Error loading color mappings", e)
            }

            // This is stored even after an outer exception, keeping any entries parsed before the
            // failure.
            colorMap = map
            return map
        }

        private fun generateRandomColor(key: String): ColorRGBA {
            // A colour is generated only on a key's first request. Its red, green and blue each
            // fall in [0, 1), and alpha is always 1.
            return randomColorCache.getOrPut(key) {
                val color = ColorRGBA(

                    Random.nextFloat(),
                    Random.nextFloat(),
                    Random.nextFloat(),
                    1.0f
                )
                log.debug("Generated and cached random color for key '$key': $color")
                color
            }
        }
    }
}
