/*
 * Runs the server side of the lobby. start gets server auth data through AuthServerClient,
 * connects to NATS with its JWT and nkey seed, and builds a LobbyServerImpl under the fixed queue
 * identity "server" with the configured player limits. Game starts and player disconnects arrive
 * as callbacks; game starts are logged and then passed to onGameStart. stop stops the lobby server
 * if there is one, clears the reference and disconnects NATS.
 */
package example.tgame

import com.valmeza.common.auth2.AuthServerClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyServer
import com.valmeza.games.lobby.LobbyServerImpl
import org.slf4j.LoggerFactory

class TGameLobbyServer(
    private val authServer: String = "http://localhost:8080",
    private val natsServer: String = "localhost:4222",
    private val authApp: String = "tgame",
    private val minPlayers: Int = 2,
    private val maxPlayers: Int = 2,
) {
    private val log = LoggerFactory.getLogger(TGameLobbyServer::class.java)

    /**
     * Unlike the client, start does not replace this, so every start reuses the same NatsClient
     * instance.
     */
    private var natsClient = NatsClient()
    /**
     * Null until a connection succeeds and again after stop, so a repeated stop skips the
     * lobby-server step.
     */
    private var lobbyServer: LobbyServer? = null

    fun start(): Boolean {
        log.info("Starting TGame Lobby Server")
        log.info("=====================================================================")
        log.info("====    SERVER   ====")
        log.info("=====================================================================")

        val localStore = TestLocalStore()

        // Get auth data for server
        val authClient = AuthServerClient(localStore, "YOUR_SERVER_SECRET", authServer)
        val authData = authClient.getAuthData(authApp)
        log.info("Server user: $authData")

        // Connect to NATS
        val natsUrl = "nats://$natsServer"
        log.info("Connecting to NATS server: $natsUrl")

        // On failure lobbyServer stays null and the method returns false.
        if (natsClient.connectSecure(natsUrl, authData.jwt, authData.nkeySeed)) {
            log.info("Connected to NATS server")
            // Uses the fixed name "server" where clients pass their login.
            val qNamer = QNamer(authApp, "server")
            // Create and start lobby server
            lobbyServer = LobbyServerImpl(
                natsClient = natsClient,
                qnamer = qNamer,
                minPlayers = minPlayers,
                maxPlayers = maxPlayers,
                onGameStartCallback = { lobby: GameLobby ->
                    log.info("Game started with lobby: $lobby")
                    log.info("Players: ${lobby.players}")
                    onGameStart(lobby)
                },
                onPlayerDisconnectedCallback = { playerId ->
                    log.info("player $playerId disconnected")
                },
                playerTimeoutSeconds = 90,
            )

            log.info("Lobby server started")
            return true
        } else {
            log.error("Failed to connect to NATS server")
            return false
        }
    }

    fun stop() {
        log.info("Stopping TGame Lobby Server")

        lobbyServer?.stop()
        // Clearing the reference means a second stop call does not stop the same lobby server
        // again.
        lobbyServer = null

        natsClient.disconnect()
        log.info("TGame Lobby Server stopped")
    }

    /**
     * Called from the game-start callback after that callback has already logged the lobby, so
     * each game start is logged twice.
     */
    fun onGameStart(lobby: GameLobby) {
        log.info("Game started with lobby: $lobby")
        log.info("Game started message should be displayed for all players")
    }
}
