/*
 * Runs a timed load test. One lobby server starts on a background thread, then numClients players
 * each start on their own thread. Every player reacts to lobby events by listing lobbies, joining
 * one or creating one, and starting games, so lobbies keep turning over until the 30-second window
 * ends and everything is stopped. Client callbacks write to the synchronized lobbies and
 * startedGames collections, which are read at the end for the final tally. main takes the client
 * count and an optional auth server URL from the command line.
 */
package example.load

import java.util.Collections
import java.util.UUID
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoadTestExample(private val numClients: Int = 100, private val redirectUrl: String? = null) {
    private val log: Logger = LoggerFactory.getLogger(LoadTestExample::class.java)
    private val AUTH_SERVER = "http://localhost:8080"
    private val NATS_SERVER = "localhost:4222"
    private val AUTH_APP = "tgame"
    private var server: LoadTestServer? = null
    private val clients = mutableListOf<LoadTestClient>()
    /**
     * This is a list, so the same id can appear more than once; the final count removes duplicates
     * with toSet.
     */
    val lobbies: MutableList<UUID> = Collections.synchronizedList(mutableListOf<UUID>())
    val startedGames: MutableSet<UUID> = Collections.synchronizedSet(mutableSetOf<UUID>())

    fun start() {
        log.info("Starting Load Test Example with $numClients clients")

        // Out-of-range counts end the run before any server or client thread is started.
        if (numClients < 1 || numClients > 1000) {
            log.error("Number of clients must be between 1 and 1000")
            return
        }

        // Start server
        thread { startServer() }
        // The one-second pause gives the server thread time to connect before clients start;
        // nothing else waits for it.
        Thread.sleep(1000)

        // Start clients
        startClients()

        // Run for 30 seconds
        Thread.sleep(30000)

        // Stop clients and server
        stopClientsAndServer()

        // If one lobby id was added twice, toSet counts it once, so the figure is distinct
        // lobbies.
        log.info("Counted: ${lobbies.toSet().size} lobbies created, ${startedGames.size} games started")

        log.info("Load Test Example completed")
    }

    private fun startServer() {
        // When redirectUrl is given, it replaces the default auth server for both the server and
        // every client.
        server = LoadTestServer(redirectUrl ?: AUTH_SERVER, NATS_SERVER, AUTH_APP)
        if (server?.start() == true) {
            log.info("Server started successfully")
        } else {
            log.error("Failed to start server")
        }
    }

    private fun startClients() {
        log.info("Starting $numClients clients")

        // With a 50 ms pause per client, 100 clients take about 5 seconds to launch, well inside
        // the 30-second run.
        for (i in 1..numClients) {
            val clientId = "client$i"
            thread {
                val client = LoadTestClient(clientId, redirectUrl ?: AUTH_SERVER, NATS_SERVER, AUTH_APP)
                // clients is a plain mutable list that client threads add to, so each add is
                // guarded by locking on the list itself.
                synchronized(clients) {
                    clients.add(client)
                }
                // The client is added before start() runs, so stop() reaches it even if its start
                // fails.
                if (client.start(object : LoadTestClientListener {
                    override fun onLobbyCreated(lobby: UUID) {
                        log.debug("[$clientId] Lobby created: $lobby")
                        // After recording the new lobby, the client asks for the list; the list
                        // reply then drives the next join or create.
                        lobbies.add(lobby)
                        client.getLobbies()
                    }

                    override fun onLobbyJoined(lobby: UUID) {
                        log.debug("[$clientId] Joined lobby: $lobby")
                        // If client is the master of the lobby, start the game
                        if (client.isMaster(lobby)) {
                            log.debug("[$clientId] Starting game for lobby: $lobby")
                            client.startGame(lobby)
                        }
                    }

                    override fun onGameStarted(lobby: UUID) {
                        log.debug("[$clientId] Game started: $lobby")
                        startedGames.add(lobby)
                        // Create another lobby
                        Thread.sleep(500)
                        log.debug("[$clientId] Creating another lobby after game started")
                        client.createLobby(mapOf("gameType" to "loadtest", "round" to System.currentTimeMillis().toString()))
                    }

                    override fun onLobbiesList(lobbies: List<UUID>) {
                        log.debug("[$clientId] Lobbies list received: ${lobbies.size} lobbies")
                        //join to games
                        if (lobbies.isNotEmpty()) {
                            // The pick is random over every listed lobby, which can include one
                            // this client created.
                            val lobbyToJoin = lobbies.random()
                            log.debug("[$clientId] Joining lobby: $lobbyToJoin")
                            client.joinLobby(lobbyToJoin)
                        } else {
                            // An empty list leads to a new lobby, so the cycle keeps going even
                            // when there is nothing to join.
                            log.debug("[$clientId] No lobbies available, creating a new one")
                            client.createLobby(mapOf("gameType" to "loadtest", "timestamp" to System.currentTimeMillis().toString()))
                        }
                    }

                    override fun onError(message: String) {
                        log.warn("[$clientId] Error: $message")
                    }
                })) {
                    log.info("[$clientId] Client started successfully")
                    log.debug("[$clientId] Creating lobby")
                    // This first create starts each client's cycle: created, then list, then join
                    // or create, then game started, then create again.
                    client.createLobby(mapOf("gameType" to "loadtest"))
                } else {
                    log.error("[$clientId] Failed to start client")
                }
            }
            // Small delay between client starts
            Thread.sleep(50)
        }
    }

    private fun stopClientsAndServer() {

        log.info("=".repeat(50))
        log.info("===== Stopping clients and server =====")
        log.info("=".repeat(50))

        // Each client stops its lobby client and NATS connection before the server is stopped.
        clients.forEach { client ->
            client.stop()
        }

        log.info("All clients stopped")

        server?.stop()
        log.info("Server stopped")
    }
}

fun main(args: Array<String>) {
    // A missing or non-numeric first argument gives 100, so "abc" becomes 100; a number outside
    // 1..1000 gets through here and is rejected in start().
    val numClients = args.getOrNull(0)?.toIntOrNull() ?: 100
    val redirectUrl = args.getOrNull(1)
    LoadTestExample(numClients, redirectUrl).start()
}
