package com.valmeza.tetris.highscore

import com.valmeza.common.store.LocalStore
import com.valmeza.tetris.ui.states.TetrisNewGameState
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A high score store implementation that uses JMonkeyEngine's LocalStore for persistence.
 * Uses JSON serialization for high score data.
 * 
 * The high scores are stored in separate keys based on game configuration:
 * "tetris_high_scores_[minutes]min_[standard|advanced]"
 * 
 * Each key contains a complete HighScoreTable for that specific configuration.
 */
class JmeLocalStoreHighScoreStore(private val localStore: LocalStore) : HighScoreStore {
    
    private val log: Logger = LoggerFactory.getLogger(JmeLocalStoreHighScoreStore::class.java)
    private val objectMapper: ObjectMapper = ObjectMapper()
        .registerModule(KotlinModule.Builder().build())
    
    companion object {
        private const val HIGH_SCORES_KEY_PREFIX = "tetris_high_scores"
    }
    
    /**
     * Unknown JSON fields are ignored, so stored tables with extra properties still parse.
     */
    init {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
    
    /**
     * Gets the key for high scores based on the game configuration.
     */
    private fun getHighScoreKey(gameDurationMinutes: Int, useAdvancedFigures: Boolean): String {
        // For example, 5 minutes with advanced figures gives the key
        // "tetris_high_scores_5min_advanced".
        val figureMode = if (useAdvancedFigures) "advanced" else "standard"
        return "${HIGH_SCORES_KEY_PREFIX}_${gameDurationMinutes}min_$figureMode"
    }
    
    /**
     * Only keys for configurations present in the given table are written, and other stored keys
     * keep their old contents. Errors are logged, not thrown.
     */
    override fun saveHighScores(highScores: HighScoreTable) {
        try {
            // Group entries by game configuration
            val entriesByConfig = mutableMapOf<Pair<Int, Boolean>, MutableList<HighScoreEntry>>()
            
            for (entry in highScores.entries) {
                val configKey = Pair(entry.gameDurationMinutes, entry.usedAdvancedFigures)
                if (!entriesByConfig.containsKey(configKey)) {
                    entriesByConfig[configKey] = mutableListOf()
                }
                entriesByConfig[configKey]?.add(entry)
            }
            
            // Save each configuration's scores to its own key
            for ((config, entries) in entriesByConfig) {
                val (durationMinutes, useAdvanced) = config
                
                // Create a sorted table for this configuration
                val configTable = HighScoreTable()
                // Re-adding through addScore sorts this configuration's entries and keeps its top
                // 30.
                for (entry in entries) {
                    configTable.addScore(entry)
                }
                
                val key = getHighScoreKey(durationMinutes, useAdvanced)
                val jsonData = objectMapper.writeValueAsString(configTable)
                localStore.put(key, jsonData)
            }
            
            // Runs once after every key is put, so a failure partway through skips this step.
            localStore.save()
            log.info("High scores saved successfully as JSON")
        } catch (e: Exception) {
            log.error("Failed to save high scores", e)
        }
    }
    
    /**
     * Only durations listed in GAME_DURATIONS are read, so keys saved for other durations are
     * ignored. The combined table keeps every configuration's entries, best first.
     */
    override fun loadHighScores(): HighScoreTable {
        return try {
            val combinedTable = HighScoreTable()
            
            // Load scores from all possible configuration keys
            for (duration in TetrisNewGameState.GAME_DURATIONS) {
                for (advanced in listOf(false, true)) {
                    val key = getHighScoreKey(duration, advanced)
                    val jsonData = localStore.get(key)
                    
                    // Missing keys and non-string values are skipped. A key that fails to parse is
                    // logged and skipped without losing the others.
                    if (jsonData is String && jsonData.isNotEmpty()) {
                        try {
                            val configTable = objectMapper.readValue<HighScoreTable>(jsonData)
                            
                            // Add all entries from this configuration to the combined table; the
                            // 30 cap is per configuration
                            combinedTable.entries.addAll(configTable.entries)
                        } catch (e: Exception) {
                            log.error("Failed to parse high scores for key: $key", e)
                        }
                    }
                }
            }
            
            combinedTable.apply { entries.sortByDescending { it.score } }
        } catch (e: Exception) {
            log.error("Failed to load high scores", e)
            HighScoreTable()
        }
    }
    
    override fun loadStandardHighScores(): HighScoreTable {
        val allScores = loadHighScores()
        val standardTable = HighScoreTable()
        
        // Add only standard (non-advanced) scores
        standardTable.entries.addAll(allScores.entries.filter { !it.usedAdvancedFigures })
        
        return standardTable
    }
    
    override fun loadAdvancedHighScores(): HighScoreTable {
        val allScores = loadHighScores()
        val advancedTable = HighScoreTable()
        
        // Add only advanced scores
        advancedTable.entries.addAll(allScores.entries.filter { it.usedAdvancedFigures })
        
        return advancedTable
    }
    
    /**
     * Loads high scores for a specific game configuration.
     * This is more efficient than loading all scores and filtering.
     */
    override fun loadHighScoresForConfiguration(gameDurationMinutes: Int, useAdvancedFigures: Boolean): HighScoreTable {
        return try {
            val key = getHighScoreKey(gameDurationMinutes, useAdvancedFigures)
            val jsonData = localStore.get(key)
            
            if (jsonData is String && jsonData.isNotEmpty()) {
                // Returns the stored table as it is, with no re-sort or cap applied on read.
                objectMapper.readValue(jsonData)
            } else {
                HighScoreTable()
            }
        } catch (e: Exception) {
            log.error("Failed to load high scores for configuration: $gameDurationMinutes minutes, advanced figures: $useAdvancedFigures", e)
            HighScoreTable()
        }
    }
}
