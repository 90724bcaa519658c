/*
 * Defines the callbacks through which LoadTestClient hands lobby events, reduced to lobby ids, to
 * the code driving it.
 */
package example.load

import java.util.UUID

interface LoadTestClientListener {
    fun onLobbyCreated(lobby: UUID)
    fun onLobbyJoined(lobby: UUID)
    fun onGameStarted(lobby: UUID)
    fun onLobbiesList(lobbies: List<UUID>)
    fun onError(message: String)
}
