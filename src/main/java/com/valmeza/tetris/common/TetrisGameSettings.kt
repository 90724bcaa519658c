/*
 * Holds the same game options as NetworkGameSettings, without a game id or players; as a data
 * class it has value equality and copy().
 */
package com.valmeza.tetris.common

import com.valmeza.tetris.AppConstants

data class TetrisGameSettings(
    val startingLevel: Int = AppConstants.DEFAULT_LEVEL,
    val gameDurationMinutes: Int = AppConstants.DEFAULT_DURATION_MIN,
    val useNonStandardFigures: Boolean = AppConstants.DEFAULT_NON_STANDARD_FIGURES,
    val nextFiguresCount: Int = AppConstants.DEFAULT_NEXT_FIGURES_COUNT,
    val scoringSystem: String = AppConstants.SCORING_SYSTEM_NEW
) {
    fun getGameDurationMs(): Long {
        // This is the same conversion as NetworkGameSettings; for example, 5 minutes gives 300,
        // then 300000 ms.
        return gameDurationMinutes * 60 * 1000L
    }
}
