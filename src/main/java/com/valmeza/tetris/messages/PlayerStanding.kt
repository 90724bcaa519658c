package com.valmeza.tetris.messages

/**
 * Represents a player's standing in a game.
 * @param playerId ID of the player.
 * @param playerName Name of the player for display.
 * @param score Current score of the player.
 * @param position Position of the player in the game (1-based).
 * @param stillInGame True if the player is still in the game, false otherwise.
 */
data class PlayerStanding(
    val playerId: String,
    val playerName: String,
    val score: Int,
    val position: Int,
    var stillInGame: Boolean
)
