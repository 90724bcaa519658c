/*
 * Acts as one simulated player. start() gets auth data for the app from the auth server, opens a
 * secure NATS connection with the returned JWT and nkey seed, and then builds a lobby client on
 * that connection. The create, join, start and list calls all pass straight to that lobby client.
 * Replies come back through the listener built in createLobbyListener, which records each lobby's
 * master in lobbyMasters before passing the lobby id on to the LoadTestClientListener given to
 * start(). start() must succeed before any other call, and isMaster can only answer true after a
 * lobby event has filled the map.
 */
package example.load

import com.valmeza.common.auth2.AuthRegularClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyClient
import com.valmeza.games.lobby.LobbyClientImpl
import com.valmeza.games.lobby.LobbyClientListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoadTestClient(
    private val clientId: String,
    private val authServer: String = "http://localhost:8080",
    private val natsServer: String = "localhost:4222",
    private val authApp: String = "tgame"
) {
    private val log: Logger = LoggerFactory.getLogger(LoadTestClient::class.java)
    /**
     * This is assigned only when the NATS connection succeeds, so calling createLobby, joinLobby,
     * startGame or getLobbies before a successful start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lobbyClient: LobbyClient
    /**
     * This is created at construction so that stop() can always call disconnect, even when start()
     * never ran; start() replaces it with a fresh instance.
     */
    private var natsClient = NatsClient()
    /**
     * This is set at the top of start(), before the lobby listener that forwards to it is created.
     */
    private lateinit var listener: LoadTestClientListener
    // The login the auth server gave this client: the server knows the player by it
    private var login = ""

    // Map to track lobby master status
    private val lobbyMasters = ConcurrentHashMap<UUID, String>()

    fun start(listener: LoadTestClientListener): Boolean {
        log.info("Starting Load Test Client: $clientId")
        this.listener = listener

        // Get auth data
        val localStore = TestLocalStore()
        val authClient = AuthRegularClient(localStore, authServer)
        val authData = authClient.getAuthData(authApp)
        log.debug("Client user: $authData")
        // The login is kept so isMaster can compare master strings against it, and it is also
        // handed to the lobby client.
        login = authData.login

        // Connect to NATS
        natsClient = NatsClient()
        val natsUrl = "nats://$natsServer"
        log.debug("Connecting to NATS server: $natsUrl")

        // When this returns false, lobbyClient stays uninitialized and start() reports failure.
        if (natsClient.connectSecure(natsUrl, authData.jwt, authData.nkeySeed)) {
            log.debug("Connected to NATS server")

            // Create lobby client
            val qnamer = QNamer(authApp, authData.login)
            // The listener is built here, so lobby events reach a closure that shares this
            // instance's lobbyMasters and listener.
            lobbyClient = LobbyClientImpl(
                natsClient,
                qnamer,
                createLobbyListener(),
                "en",
                30L,
                login
            )

            log.debug("[$clientId] Lobby client started")
            return true
        }

        log.error("[$clientId] Failed to connect to NATS server")
        return false
    }

    fun stop() {
        log.debug("Stopping Load Test Client: $clientId")
        // This check lets stop() run after a failed or missing start without throwing; disconnect
        // then runs on whichever NATS client is current.
        if (::lobbyClient.isInitialized) {
            lobbyClient.stop()
        }
        natsClient.disconnect()
        log.debug("Load Test Client stopped: $clientId")
    }

    fun createLobby(parameters: Map<String, String> = mapOf()) {
        lobbyClient.createLobby(parameters)
    }

    fun joinLobby(lobbyId: UUID) {
        lobbyClient.joinLobby(lobbyId)
    }

    fun startGame(lobbyId: UUID) {
        lobbyClient.startGame(lobbyId)
    }

    fun getLobbies(filter: Map<String, String> = mapOf()) {
        lobbyClient.getLobbies(filter)
    }

    /**
     * This is false for any lobby not in the map, such as one whose game has started or one with
     * no event yet. It is true only when the recorded master string equals this client's login.
     */
    fun isMaster(lobbyId: UUID): Boolean {
        return lobbyMasters[lobbyId] == login
    }

    private fun createLobbyListener(): LobbyClientListener {
        return object : LobbyClientListener {
            override fun onLobbyCreated(lobby: GameLobby) {
                log.debug("[$clientId] Lobby created: $lobby")
                // The master is recorded before the listener is called, so an isMaster call made
                // from the listener already sees it.
                lobbyMasters[lobby.id] = lobby.master
                listener.onLobbyCreated(lobby.id)
            }

            override fun onLobbyJoined(lobby: GameLobby) {
                log.debug("[$clientId] Lobby joined: $lobby")
                lobbyMasters[lobby.id] = lobby.master
                listener.onLobbyJoined(lobby.id)
            }

            /**
             * Nothing is forwarded to the listener. If players remain, the master may have
             * changed, so it is refreshed; once the lobby is empty, its entry is dropped.
             */
            override fun onLobbyLeft(lobby: GameLobby) {
                log.debug("[$clientId] Lobby left: $lobby")
                if (lobby.players.isNotEmpty()) {
                    lobbyMasters[lobby.id] = lobby.master
                } else {
                    lobbyMasters.remove(lobby.id)
                }
            }

            override fun onGameStarted(lobby: GameLobby) {
                log.debug("[$clientId] Game started: $lobby")
                // Once a game starts, isMaster returns false for that lobby.
                lobbyMasters.remove(lobby.id)
                listener.onGameStarted(lobby.id)
            }

            override fun onLobbiesList(lobbies: List<GameLobby>) {
                log.debug("[$clientId] Lobbies list: $lobbies")
                // Every listed lobby overwrites its entry before the ids go to the listener, so a
                // join chosen from the list works against fresh master data.
                lobbies.forEach { lobby ->
                    lobbyMasters[lobby.id] = lobby.master
                }
                listener.onLobbiesList(lobbies.map { it.id })
            }

            /**
             * A removal is only logged: lobbyMasters is left as it is and nothing reaches the
             * listener.
             */
            override fun onLobbyRemoved(lobby: GameLobby) {
                log.info("[$clientId] Lobby removed: $lobby")
            }

            override fun onError(message: String) {
                log.warn("[$clientId] Error: $message")
                listener.onError(message)
            }
        }
    }
}
