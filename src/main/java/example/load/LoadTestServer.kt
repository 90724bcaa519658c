/*
 * Runs the lobby server side of the test. start() gets server auth data for the app, connects to
 * NATS with it, and then creates a LobbyServerImpl that allows between minPlayers and maxPlayers
 * players (2 and 10 by default). Its callbacks only log game starts and player disconnects. stop()
 * shuts down the lobby server before dropping the NATS connection it runs on.
 */
package example.load

import com.valmeza.common.auth2.AuthServerClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyServer
import com.valmeza.games.lobby.LobbyServerImpl
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoadTestServer(
    private val authServer: String = "http://localhost:8080",
    private val natsServer: String = "localhost:4222",
    private val authApp: String = "tgame",
    private val minPlayers: Int = 2,
    private val maxPlayers: Int = 10
) {
    private val log: Logger = LoggerFactory.getLogger(LoadTestServer::class.java)
    /**
     * This is created at construction, so stop() can disconnect even when start() failed or never
     * ran.
     */
    private var natsClient = NatsClient()
    /**
     * This stays null until the connection succeeds and is set back to null by stop(), so a second
     * stop() does not stop the lobby server again.
     */
    private var lobbyServer: LobbyServer? = null

    fun start(): Boolean {
        log.info("Starting Load Test Server")
        log.info("=====================================================================")
        log.info("====    LOAD TEST SERVER   ====")
        log.info("=====================================================================")

        // Get auth data
        val localStore = TestLocalStore()
        val authClient = AuthServerClient(localStore, "<AUTH_SERVER_SECRET>", authServer)
        val authData = authClient.getAuthData(authApp)
        log.debug("Server user: $authData")

        // Connect to NATS
        val natsUrl = "nats://$natsServer"
        log.debug("Connecting to NATS server: $natsUrl")

        // On failure, lobbyServer stays null and start() returns false; LoadTestExample only logs
        // that result.
        if (natsClient.connectSecure(natsUrl, authData.jwt, authData.nkeySeed)) {
            log.debug("Connected to NATS server")

            // Create lobby server
            val qnamer = QNamer(authApp, "server")
            lobbyServer = LobbyServerImpl(
                natsClient = natsClient,
                qnamer = qnamer,
                minPlayers = minPlayers,
                maxPlayers = maxPlayers,
                onGameStartCallback = { lobby ->
                    log.debug("Game started with lobby: $lobby")
                    onGameStart(lobby)
                },
                onPlayerDisconnectedCallback = { log.info("player $it disconnected") },
                pingIntervalSeconds = 30L,
            )

            log.info("Load Test Server started")
            return true
        }

        log.error("Failed to connect to NATS server")
        return false
    }

    fun stop() {
        log.info("Stopping Load Test Server")
        // The lobby server is stopped first, while the NATS connection it uses is still open.
        lobbyServer?.stop()
        lobbyServer = null
        natsClient.disconnect()
        log.info("Load Test Server stopped")
    }

    /**
     * The game start is only logged, together with the lobby's player list.
     */
    private fun onGameStart(gl: GameLobby) {
        log.info("Game started with lobby: $gl")
        log.info("Players: ${gl.players}")
    }
}
