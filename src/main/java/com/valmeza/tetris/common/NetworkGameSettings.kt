/*
 * Holds one networked game's id, its player list and its game options, each option defaulting to
 * an AppConstants value.
 */
package com.valmeza.tetris.common

import com.valmeza.tetris.AppConstants

import java.util.UUID

class NetworkGameSettings(
    val gameId: UUID,
    val players: List<String>,
    val startingLevel: Int = AppConstants.DEFAULT_LEVEL,
    val gameDurationMinutes: Int = AppConstants.DEFAULT_DURATION_MIN,
    val useNonStandardFigures: Boolean = AppConstants.DEFAULT_NON_STANDARD_FIGURES,
    val nextFiguresCount: Int = AppConstants.DEFAULT_NEXT_FIGURES_COUNT,
    val scoringSystem: String = AppConstants.SCORING_SYSTEM_NEW
) {
    // Convert minutes to milliseconds
    fun getGameDurationMs(): Long {
        // The minutes are multiplied by 60 as Int, then by 1000L as Long; for example, 2 minutes
        // gives 120, then 120000 ms.
        return gameDurationMinutes * 60 * 1000L
    }
}
