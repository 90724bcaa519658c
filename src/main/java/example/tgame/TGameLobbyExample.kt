/*
 * Runs a scripted two-player demo in one process. A server thread starts first, and one second
 * later two client threads start. player1 creates a lobby, player2 joins any lobby it is told was
 * created, and player1 starts the game once the joined lobby can start. Coordination relies on
 * fixed sleeps rather than signals: the calling thread waits ten seconds, then stops both clients
 * and the server whether or not the game has started. The client and server references are
 * volatile because worker threads write them and the stopping thread reads them.
 */
package example.tgame

import com.valmeza.games.lobby.GameLobby
import java.util.UUID
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

class TGameLobbyExample {

    /**
     * Stays null until its worker thread builds the client; stopClientsAndServer skips it while
     * null.
     */
    @Volatile private var player1Client: TGameLobbyClient? = null
    @Volatile private var player2Client: TGameLobbyClient? = null
    @Volatile private var server: TGameLobbyServer? = null
    private val log = LoggerFactory.getLogger(TGameLobbyExample::class.java)

    companion object {
        private const val AUTH_SERVER = "http://localhost:8080"
        private const val NATS_SERVER = "localhost:4222"
        private const val AUTH_APP = "tgame"
        // Passed to TGameLobbyServer as minPlayers and maxPlayers. With both set to 2, the demo's
        // two players are exactly the configured count.
        private const val MIN_PLAYERS = 2
        private const val MAX_PLAYERS = 2
    }

    // Track started lobbies to prevent multiple startGame() calls
    private val startedLobbies = mutableSetOf<UUID>()

    fun start() {
        log.info("Starting TGame Lobby Example")


        // Start server in separate thread
        thread {
            startServer()
        }

        // Wait a bit for server to start
        Thread.sleep(1000)

        // Start players in separate threads
        thread {
            // Both players start concurrently; only player1 creates a lobby, and it does so after
            // its own two-second pause.
            startClient("player1")
        }

        thread {
            startClient("player2")
        }

        // Wait for game to start and show messages
        Thread.sleep(10000)

        // Stop clients and server after game starts
        stopClientsAndServer()

        // Reached after the fixed wait and shutdown, whatever state the game reached.
        log.info("TGame Lobby Example completed")
    }

    /**
     * Clients are stopped before the server. Each step is skipped while its reference is null, for
     * example if a worker thread never reached its assignment.
     */
    private fun stopClientsAndServer() {
        log.info("=".repeat(50))
        log.info("===== Stopping clients and server =====")
        log.info("=".repeat(50))

        // Stop clients first
        player1Client?.stop()
        log.info("Player 1 client stopped")

        player2Client?.stop()
        log.info("Player 2 client stopped")

        // Stop server last
        server?.stop()
        log.info("Server stopped")
    }

    private fun startServer() {
        server = TGameLobbyServer(
            authServer = AUTH_SERVER,
            natsServer = NATS_SERVER,
            authApp = AUTH_APP,
            minPlayers = MIN_PLAYERS,
            maxPlayers = MAX_PLAYERS
        )

        // A failure is only logged; start still launches both clients afterwards.
        if (server!!.start()) {
            log.info("Server started successfully")
        } else {
            log.error("Failed to start server")
        }
    }

    private fun startClient(clientId: String) {
        val client = TGameLobbyClient(
            clientId = clientId,
            authServer = AUTH_SERVER,
            natsServer = NATS_SERVER,
            authApp = AUTH_APP
        )

        // Store client reference
        if (clientId == "player1") {
            // The reference is stored before client.start, so stopClientsAndServer can reach the
            // client even if its start is still running or has failed.
            player1Client = client
        } else {
            player2Client = client
        }

        if (client.start(object : TGameLobbyClientListener {
            override fun onLobbyCreated(lobby: GameLobby) {
                log.debug("[$clientId] Lobby created: $lobby")

                // Only player2 joins, because player1 created the lobby itself. If player1 creates
                // lobby L and player2 hears of it, player2 calls joinLobby(L.id).
                if (clientId == "player2") {
                    log.debug("[$clientId] Joining lobby: ${lobby.id}")
                    client.joinLobby(lobby.id)
                }
            }

            override fun onLobbyJoined(lobby: GameLobby) {
                log.info("[$clientId] Lobby joined: $lobby")
                if (clientId == "player1") {
                    // If player2's join makes L startable, player1 records L.id and calls
                    // startGame(L.id). Any later join event for L fails the contains check.
                    if (lobby.canStart() && !startedLobbies.contains(lobby.id)) {
                        log.debug("[$clientId] Starting game for lobby: ${lobby.id}")
                        startedLobbies.add(lobby.id)
                        client.startGame(lobby.id)
                    }
                }
            }

            override fun onLobbyLeft(lobby: GameLobby) {
                log.debug("[$clientId] Lobby left: $lobby")
            }

            override fun onGameStarted(lobby: GameLobby) {
                log.debug("[$clientId] Game started: $lobby")

                log.info("=".repeat(50))
                log.info("[$clientId] ===== GAME STARTED SUCCESSFULLY ===== Game ID: ${lobby.id}, Game Name: ${lobby.name}")
                log.info("=".repeat(50))
            }

            override fun onLobbiesList(lobbies: List<GameLobby>) {
                log.debug("[$clientId] Lobbies list: $lobbies")
            }

            override fun onError(message: String) {
                log.warn("[$clientId] Error: $message")
            }

        })) {
            log.info("[$clientId] Client started successfully")

            // Create lobby for player1
            if (clientId == "player1") {
                // Gives player2's thread time to finish its own start before the lobby is created.
                Thread.sleep(2000)
                log.info("[$clientId] Creating lobby")
                client.createLobby(mapOf("gameType" to "tgame"))
            }

        } else {
            // In that case player1 never creates a lobby.
            log.error("[$clientId] Failed to start client")
        }
    }
}
