/*
 * Callback contract through which a lobby client reports lobby events, lobby listings and errors
 * to its owner.
 */
package com.valmeza.games.lobby

interface LobbyClientListener {
    fun onLobbyCreated(lobby: GameLobby)
    fun onLobbyJoined(lobby: GameLobby)
    fun onLobbyLeft(lobby: GameLobby)
    fun onLobbiesList(lobbies: List<GameLobby>)
    fun onGameStarted(lobby: GameLobby)
    fun onError(message: String)
    fun onLobbyRemoved(lobby: GameLobby)
}
