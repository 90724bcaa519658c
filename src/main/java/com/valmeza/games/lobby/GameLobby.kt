package com.valmeza.games.lobby

import java.util.UUID

/**
 * Unified representation of a game lobby
 */
data class GameLobby(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val minPlayers: Int,
    val maxPlayers: Int,
    val master: String,
    val players: MutableList<String> = mutableListOf(),
    val parameters: Map<String, String> = mutableMapOf()
) {
    /**
     * The master is always in players after construction, even when an explicit list omits it; the
     * passed list itself is modified.
     */
    init {
        if(!players.contains(master)){
            players.add(master)
        }
    }

    /** Check if the lobby can be started */
    fun canStart(): Boolean {
        // Duplicates count once, so players [a, a, b] with minPlayers 2 can start.
        val uniquePlayersCount = players.toSet().size
        return uniquePlayersCount >= minPlayers && uniquePlayersCount <= maxPlayers
    }

    /** Check if the lobby is at capacity */
    fun isFull(): Boolean = players.toSet().size >= maxPlayers

    /** Add a player to the lobby if not already present */
    fun addPlayer(playerId: String) {
        if (!players.contains(playerId)) {
            players.add(playerId)
        }
    }

    /** Remove a player from the lobby */
    fun removePlayer(playerId: String) {
        // Removes only the first matching entry and may remove the master as well.
        players.remove(playerId)
    }

    /** Convert the lobby to a map representation */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "id" to id.toString(),
            "name" to name,
            "minPlayers" to minPlayers,
            "maxPlayers" to maxPlayers,
            "master" to master,
            "players" to players,
            "parameters" to parameters,
            "canStart" to canStart(),
            "isFull" to isFull()
        )
    }
}
