package com.valmeza.tetris.highscore

/**
 * Interface for high score storage implementations.
 */
interface HighScoreStore {
    /**
     * Saves high scores to the store.
     */
    fun saveHighScores(highScores: HighScoreTable)
    
    /**
     * Loads high scores from the store.
     */
    fun loadHighScores(): HighScoreTable
    
    /**
     * Loads standard high scores from the store.
     */
    fun loadStandardHighScores(): HighScoreTable
    
    /**
     * Loads advanced high scores from the store.
     */
    fun loadAdvancedHighScores(): HighScoreTable
    
    /**
     * Loads high scores for a specific game configuration.
     * 
     * @param gameDurationMinutes The game duration in minutes
     * @param useAdvancedFigures Whether advanced figures were used
     * @return The high score table for the specified configuration
     */
    fun loadHighScoresForConfiguration(gameDurationMinutes: Int, useAdvancedFigures: Boolean): HighScoreTable
}
