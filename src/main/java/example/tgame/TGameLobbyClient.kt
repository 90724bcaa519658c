/*
 * Runs one player's side of the lobby. start fetches auth data from the auth server through a
 * TestLocalStore, connects to NATS with the returned JWT and nkey seed, and builds a
 * LobbyClientImpl that identifies the player by its login. After that, the lobby operations pass
 * straight through to that lobby client, so they should only be called once start has returned
 * true. Lobby events come back through an internal listener that logs them with the clientId tag
 * and forwards them to the listener given to start. stop shuts down the lobby client if one was
 * built, then disconnects NATS.
 */
package example.tgame

import com.valmeza.common.auth2.AuthRegularClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyClient
import com.valmeza.games.lobby.LobbyClientImpl
import com.valmeza.games.lobby.LobbyClientListener
import java.util.UUID
import org.slf4j.LoggerFactory

class TGameLobbyClient(
    private val clientId: String,
    private val authServer: String = "http://localhost:8080",
    private val natsServer: String = "localhost:4222",
    private val authApp: String = "tgame",
) {
    /**
     * Assigned in start before the lobby client is built, so the forwarding callbacks find it set
     * by the time any event can reach them.
     */
    private lateinit var listener: TGameLobbyClientListener

    private val log = LoggerFactory.getLogger(TGameLobbyClient::class.java)

    /**
     * start replaces this with a fresh instance. The initial instance lets stop call disconnect
     * even if start never ran.
     */
    private var natsClient = NatsClient()
    /**
     * Assigned only when the NATS connection succeeds. stop checks isInitialized, but the
     * delegating methods do not, so they throw UninitializedPropertyAccessException if start
     * failed or was never called.
     */
    private lateinit var lobbyClient: LobbyClient

    fun start(listener: TGameLobbyClientListener): Boolean {
        log.info("Starting TGame Lobby Client: $clientId")
        log.info("=====================================================================")
        log.info("====    CLIENT: $clientId   ====")
        log.info("=====================================================================")

        this.listener = listener
        val localStore = TestLocalStore()

        // Get auth data for client
        val authClient = AuthRegularClient(localStore, authServer)
        // The returned auth data supplies the jwt and nkeySeed for the NATS connection and the
        // login used for both QNamer and the lobby client.
        val clientAuthData = authClient.getAuthData(authApp)
        log.info("Client user: $clientAuthData")

        // Connect to NATS
        natsClient = NatsClient()
        val natsUrl = "nats://$natsServer"
        log.info("Connecting to NATS server: $natsUrl")

        // On failure the method returns false and lobbyClient stays uninitialized.
        if (natsClient.connectSecure(natsUrl, clientAuthData.jwt, clientAuthData.nkeySeed)) {
            log.info("Connected to NATS server")

            // Create lobby client
            val qNamer = QNamer(authApp, clientAuthData.login)

            // Create client listener
            val clientListener = createLobbyListener()

            // Create and start lobby client
            lobbyClient = LobbyClientImpl(
                natsClient,
                qNamer,
                clientListener,
                "en",
                30,
                // the server knows the player by the login the auth server gave it
                clientAuthData.login,
            )

            log.info("[$clientId] Lobby client started")
            return true
        } else {
            log.error("[$clientId] Failed to connect to NATS server")
            return false
        }
    }

    fun stop() {
        log.info("Stopping TGame Lobby Client: $clientId")

        // The guard is needed because start may have returned false before the lobby client
        // existed.
        if (::lobbyClient.isInitialized) {
            lobbyClient.stop()
        }

        // Runs whether or not a connection was ever made.
        natsClient.disconnect()
        log.info("TGame Lobby Client stopped: $clientId")
    }

    /**
     * Returns nothing. TGameLobbyExample reacts to the new lobby in its onLobbyCreated callback.
     */
    fun createLobby(parameters: Map<String, String> = emptyMap()) {
        lobbyClient.createLobby(parameters)
    }

    fun joinLobby(lobbyId: UUID) {
        lobbyClient.joinLobby(lobbyId)
    }

    fun leaveLobby(lobbyId: UUID) {
        lobbyClient.leaveLobby(lobbyId)
    }

    fun startGame(lobbyId: UUID) {
        lobbyClient.startGame(lobbyId)
    }

    /**
     * Unlike getCurrentLobbies, this returns nothing to the caller.
     */
    fun getLobbies(filter: Map<String, String> = emptyMap()) {
        lobbyClient.getLobbies(filter)
    }

    fun getCurrentLobbies(): List<GameLobby> {
        return lobbyClient.getCurrentLobbies()
    }

    fun getLobby(lobbyId: UUID): GameLobby? {
        return lobbyClient.getLobby(lobbyId)
    }

    /**
     * Every callback logs under the clientId tag. All except onLobbyRemoved then forward to
     * listener.
     */
    private fun createLobbyListener(): LobbyClientListener {
        return object : LobbyClientListener {
            override fun onLobbyCreated(lobby: GameLobby) {
                log.info("[$clientId] Lobby created: $lobby ")
                listener.onLobbyCreated(lobby)
            }

            override fun onLobbyJoined(lobby: GameLobby) {
                log.info("[$clientId] Lobby joined: $lobby")
                listener.onLobbyJoined(lobby)
            }

            override fun onLobbyLeft(lobby: GameLobby) {
                log.info("[$clientId] Lobby left: $lobby")
                listener.onLobbyLeft(lobby)
            }

            override fun onGameStarted(lobby: GameLobby) {
                log.info("[$clientId] Game started: $lobby")
                listener.onGameStarted(lobby)
            }

            override fun onLobbiesList(lobbies: List<GameLobby>) {
                log.info("[$clientId] Lobbies list: $lobbies")
                listener.onLobbiesList(lobbies)
            }

            override fun onError(message: String) {
                log.error("[$clientId] Error: $message")
                listener.onError(message)
            }

            /**
             * Only logged, because TGameLobbyClientListener has no method for removals.
             */
            override fun onLobbyRemoved(lobby: GameLobby) {
                log.info("[$clientId] Lobby removed: $lobby")
            }
        }
    }
}
