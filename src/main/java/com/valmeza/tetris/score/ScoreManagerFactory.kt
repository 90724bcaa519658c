package com.valmeza.tetris.score

/**
 * Factory for creating ScoreManager instances
 */
object ScoreManagerFactory {
    
    /**
     * Create the new scoring algorithm
     * @return ScoreManager instance
     */
    fun createScoreManager(): ScoreManager {
        // Every call returns a new instance with score 0 and no combo running.
        return NewScoreManager()
    }
}
