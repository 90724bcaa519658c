/*
 * Factory that builds lobby clients and servers over a shared NATS client, returning them only as
 * the LobbyClient and LobbyServer interfaces. Each side gets a QNamer built from the app name and
 * either the username or the literal name "server".
 */
package com.valmeza.games.lobby

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer

class LobbyLibrary {
    companion object {
        fun createClient(
            natsClient: NatsClient,
            username: String,
            appName: String,
            listener: LobbyClientListener,
            language: String = "en",
            pingIntervalSeconds: Int = 30,
            clientId: String
        ): LobbyClient {
            // The ping interval is widened to Long here. Language defaults to "en" and the
            // interval defaults to 30 seconds.
            return LobbyClientImpl(
                natsClient,
                QNamer(appName, username),
                listener,
                language,
                pingIntervalSeconds.toLong(),
                clientId
            )
        }

        fun createServer(
            appName: String,
            natsClient: NatsClient,
            minPlayers: Int,
            maxPlayers: Int,
            onGameStartCallback: (GameLobby) -> Unit,
            onPlayerDisconnected: (username: String) -> Unit
        ): LobbyServer {
            // The last two arguments are fixed values, so callers of createServer cannot change
            // them.
            return LobbyServerImpl(
                natsClient,
                QNamer(appName, "server"),
                minPlayers,
                maxPlayers,
                onGameStartCallback,
                onPlayerDisconnected,
                30L,
                89L
            )
        }
    }
}
