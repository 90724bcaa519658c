package com.valmeza.games.lobby

import java.util.UUID

/**
 * Client interface for interacting with the Lobby server
 */
interface LobbyClient {
    
    /**
     * Stops the client and cleans up any resources
     */
    fun stop()
    
    /**
     * Creates a new lobby
     * 
     * @param parameters Optional parameters for the lobby
     */
    fun createLobby(parameters: Map<String, String> = emptyMap())
    
    /**
     * Joins an existing lobby
     * 
     * @param lobbyId The ID of the lobby to join
     */
    fun joinLobby(lobbyId: UUID)
    
    /**
     * Leaves the current lobby
     * 
     * @param lobbyId The ID of the lobby to leave
     */
    fun leaveLobby(lobbyId:UUID)
    
    /**
     * Requests to start the game in the current lobby
     * 
     * @param lobbyId The ID of the lobby to start
     */
    fun startGame(lobbyId: UUID)
    
    /**
     * Requests a list of available lobbies
     * 
     * @param filter Optional filter for lobbies
     */
    fun getLobbies(filter: Map<String, String> = emptyMap())
    
    /**
     * Gets the currently cached lobbies
     * 
     * @return List of cached lobbies
     */
    fun getCurrentLobbies(): List<GameLobby>
    
    /**
     * Gets a specific lobby from the cache
     * 
     * @param lobbyId The ID of the lobby to get
     * @return The lobby, or null if not found
     */
    fun getLobby(lobbyId: UUID): GameLobby?
    
    /**
     * Gets the current lobby the player is in
     * 
     * @return The current lobby, or null if not in a lobby
     */
    fun getCurrentLobby(): GameLobby?
}
