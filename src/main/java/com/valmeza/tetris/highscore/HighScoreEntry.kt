package com.valmeza.tetris.highscore

/**
 * Represents a single high score entry in the game.
 * Contains information about a player's score, duration, and when it was achieved.
 */
data class HighScoreEntry(
    val score: Long,
    val duration: Long,
    val timestamp: Long = System.currentTimeMillis(),
    val playerName: String = "local", // Store the player name
    val usedAdvancedFigures: Boolean = false, // Track whether advanced figures mode was used
    val gameDurationMinutes: Int = 5, // Store the game duration in minutes
    val startingLevel: Int = 0 // Store the starting level
)
