/*
 * Receives the lobby events that TGameLobbyClient forwards after logging; it has no method for
 * lobby removals.
 */
package example.tgame

import com.valmeza.games.lobby.GameLobby

/**
 * Listener for TGame lobby client
 */
interface TGameLobbyClientListener {
    fun onLobbyCreated(lobby: GameLobby)
    fun onLobbyJoined(lobby: GameLobby)
    fun onLobbyLeft(lobby: GameLobby)
    fun onGameStarted(lobby: GameLobby)
    fun onLobbiesList(lobbies: List<GameLobby>)
    fun onError(message: String)
}
