package com.valmeza.tetris.score

import com.valmeza.tetris.logic.dto.ScoreIncrement

/**
 * Interface for different scoring algorithms.
 * Each implementation should handle point calculation based on game events.
 */
interface ScoreManager {

    /**
     * Add points for placing a figure
     * @return points added
     */
    fun addScoreForFigure(): Long

    /**
     * Add points for clearing lines
     * @param lines number of lines cleared (1, 2, 3, 4)
     * @return points added
     */
    fun addScoreForLines(lines: Int): Long

    /**
     * Detailed variant returning base and combo parts.
     */
    fun addScoreForLinesDetailed(lines: Int): ScoreIncrement

    /**
     * Add any additional points
     * @param points additional points to add
     */
    fun addScore(points: Long)

    /**
     * Get current total score
     * @return current score
     */
    fun getCurrentScore(): Long

    /**
     * Get the name/identifier of this scoring algorithm
     * @return algorithm name
     */
    fun getName(): String

    /**
     * Called when a figure is placed without clearing lines
     * Allows algorithms to reset combo counters or other state
     */
    fun onFigurePlacedNoLines()

    /**
     * Converts elapsed seconds to points without changing the score.
     */
    fun calculateTimeScore(seconds: Long): Long
}
