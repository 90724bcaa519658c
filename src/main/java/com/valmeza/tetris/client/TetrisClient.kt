package com.valmeza.tetris.client

import com.valmeza.common.auth2.AuthRegularClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.store.LocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyClient
import com.valmeza.games.lobby.LobbyClientImpl
import com.valmeza.games.lobby.LobbyClientListener
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.ui.TetrisUI
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer

/**
 * Owns the auth, NATS, lobby and game clients for one logged-in player. Lobby events arriving
 * through LobbyClientListener are forwarded to UI callbacks via tetrisUI.enqueue, except
 * onLobbyRemoved.
 */
class TetrisClient(
    val store: LocalStore,
    private val tetrisUI: TetrisUI
) : LobbyClientListener {

    private lateinit var lobbyClient: LobbyClient
    private var gameStartCallback : ((gameSettings: TetrisGameSettings,gameId: UUID) -> Unit)? = null

    private lateinit var natsClient: NatsClient
    private lateinit var qnamer: QNamer
    private var getLobbiesCallback : Consumer<List<GameLobby>>? = null
    private lateinit var authClient: AuthRegularClient
    private var gameClient: TetrisGameClient? = null
    var playerId: String = ""
        private set  // Set from the auth data login
    var connected: Boolean = false

    private val log: Logger = LoggerFactory.getLogger(TetrisClient::class.java)

    // Auth server address; the JVM property tetris.authServer points it elsewhere
    private val AUTH_SERVER = System.getProperty("tetris.authServer", "https://game.example")
    // NATS server for connections; the JVM property tetris.natsServer points it elsewhere
    private val NATS_SERVER = System.getProperty("tetris.natsServer", "game.example:4222")
    // Application name for auth requests
    private val AUTH_APP = "tetris"

    private var playerName: String = "Player"
    /**
     * These caches are keyed by player id and are never evicted during the client's lifetime.
     */
    private val playerNameCache = ConcurrentHashMap<String, String>()
    private val playerColorCache = ConcurrentHashMap<String, String>()
    private val playerShortNameCache = ConcurrentHashMap<String, String>()
    private val lobbyUpdateCallbacks = mutableListOf<Consumer<GameLobby>>()
    private val standingsUpdateCallbacks = mutableListOf<Consumer<Map<String, Int>>>()

    fun connect(): Boolean {
        // A repeat call after a successful connect is a no-op, so the auth and NATS clients are
        // not recreated.
        if (connected) {
            return true
        }

        log.info("Starting Tetris Client")

        log.info("=====================================================================")
        log.info("====    TETRIS CLIENT   ====")
        log.info("=====================================================================")

        try {
            // Step 1: Authorization with auth server
            log.info("Step 1: Authorization with auth server")
            authClient = AuthRegularClient(store, AUTH_SERVER)
            val authData = authClient.getAuthData(AUTH_APP)
            log.info("Received auth data: JWT and nkeySeed")

            // Set player ID from auth data
            playerId = authData.login
            // Clamping to the login length keeps substring from throwing on logins shorter than
            // four characters. For example, "abcdef" gives "Player-abcd" and "ab" gives
            // "Player-ab".
            val playerIdChars = Math.min(4, playerId.length)
            val playerIdPart = playerId.substring(0, playerIdChars)
            playerName = "Player-$playerIdPart"

            log.info("Set player ID from authData.login: $playerId")

            qnamer = QNamer("tetris", authData.login)

            // Step 2: Connect to NATS using JWT and nkeySeed from auth response
            log.info("Step 2: Connect to NATS using JWT and nkeySeed")
            natsClient = NatsClient()
            val natsUrl = "nats://$NATS_SERVER"
            val natsConnected = natsClient.connectSecure(natsUrl, authData.jwt, authData.nkeySeed)
            if(natsConnected) {
                log.info("Successfully connected to NATS server using secure connection")

                // Step 3: Initialize lobbyClient with nats
                log.info("Step 3: Initialize lobby client")
                // lobbyClient is assigned only after NATS connects. Until then getLobbies,
                // createLobby, joinLobby and the others throw
                // UninitializedPropertyAccessException.
                lobbyClient = LobbyClientImpl(natsClient, qnamer, this, tetrisUI.appLang, 15L, playerId)

                // Check for a stored player name
                val playerNameStr = store.get("player_name") as? String
                if (playerNameStr!= null && playerNameStr.isNotBlank()) {
                    playerName = playerNameStr
                    log.info("Using player name: $playerNameStr")
                }

                // The flag is set only on full success, so a failed attempt can be retried, and
                // the retry rebuilds the auth, NATS and lobby clients.
                connected = true
                return true
            }
            else {
                log.error("Can't connect to NATS server")
                return false
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            log.error("Error connecting to server", e)
            return false
        }
    }

    fun onLobbyUpdate(callback: Consumer<GameLobby>) {
        lobbyUpdateCallbacks.add(callback)
    }

    fun onStandingsUpdate(callback: Consumer<Map<String, Int>>) {
        standingsUpdateCallbacks.add(callback)
    }

    fun onGameStartCallback(callback: (gameSettings: TetrisGameSettings, gameId: UUID) -> Unit) {
        gameStartCallback = callback
    }

    fun getLobbies(callback: Consumer<List<GameLobby>>) {
        // The callback is stored before the request goes out, so a fast reply still finds it. A
        // second call before the reply replaces the first callback.
        getLobbiesCallback = callback
        lobbyClient.getLobbies(emptyMap())
    }

    fun createLobby(
        name: String, maxPlayers: Int,
        startingLevel: Int = 0,
        gameDurationMinutes: Int = 5,
        useNonStandardFigures: Boolean = false,
        nextFiguresCount: Int = 3
    ) {
        // All options travel as strings, so the receiving side must parse numbers and booleans
        // back.
        val gameOptions = mapOf(
            "name" to name,
            "maxPlayers" to maxPlayers.toString(),
            AppConstants.PAR_STARTING_LEVEL to startingLevel.toString(),
            AppConstants.PAR_GAME_DURATION_MIN to gameDurationMinutes.toString(),
            AppConstants.PAR_USE_NOT_STANDARD_FIGURES to useNonStandardFigures.toString(),
            AppConstants.PAR_NEXT_FIGURE_COUNT to nextFiguresCount.toString()
        )
        lobbyClient.createLobby(gameOptions)
    }

    private var joinLobbyCallback : Consumer<GameLobby>? = null

    fun onJoinLobbyCallback(callback: Consumer<GameLobby>) {
        joinLobbyCallback = callback
    }

    fun joinLobby(gameId: UUID) {
        lobbyClient.joinLobby(gameId)
    }

    private var leaveLobbyCallback : Consumer<Boolean>? = null

    fun leaveLobby(gameId: UUID, callback: Consumer<Boolean>) {
        // Registered before the request for the same reason as getLobbies; onLobbyLeft consumes it
        // once.
        this.leaveLobbyCallback = callback;
        lobbyClient.leaveLobby(gameId)
    }

    fun startGame(gameId: UUID) {
        lobbyClient.startGame(gameId)
    }

    fun setPlayerName(name: String) {
        playerName = name
        log.info("Player name set to: $name")
        // Also cache this for the current player
        playerNameCache[playerId] = name
    }
    
    fun getPlayerNameById(playerId: String, callback: (String) -> Unit) {
        // First check cache
        if (playerNameCache.containsKey(playerId)) {
            // containsKey followed by get is enough for the !! here, because this class never
            // removes cache entries.
            val nameStr = playerNameCache[playerId]!!
            callback(nameStr)
            return
        }
        
        // If not in cache, load it from auth server
        loadPlayerNameAsync(playerId) { name ->
            val nameWithPrefix = addMePrefixIfCurrentPlayer(name, playerId)
            // Overwrites the raw name cached by loadPlayerNameAsync with the prefixed form, so
            // later cache hits return the "me" version for the current player.
            playerNameCache[playerId] = nameWithPrefix
            callback(nameWithPrefix)
        }
    }
    
    fun getPlayerColorById(playerId: String): String? {
        // Return color from cache if available
        return playerColorCache[playerId]
    }

    fun getPlayerShortNameById(playerId: String): String? {
        // Return short name from cache if available
        return playerShortNameCache[playerId]
    }

    // Add "me" prefix if this is the current player's ID
    private fun addMePrefixIfCurrentPlayer(name: String, playerId: String): String {
        // Before connect() playerId has not been set from the login, so no real id matches it.
        return if (playerId == this.playerId) {
            "${tetrisUI.msgs.me} ($name)" // current player
        } else {
            name
        }
    }

    /**
     * Example: "John Smith" gives "Smith"; "Me (John Smith)" gives "Smith", the last word inside
     * the first parentheses. For the logged-in player the "me" prefix is then added again around
     * that short form.
     */
    private fun calculateShortName(fullPlayerName: String, playerId: String): String {
        // If the name has a part in parentheses, take the last word inside them
        var shortNameWithoutIgnoredParts = fullPlayerName
        if (fullPlayerName.contains("(") && fullPlayerName.contains(")")) {
            val inParentheses = fullPlayerName.substringAfter("(").substringBefore(")")
            shortNameWithoutIgnoredParts = inParentheses.split(" ").lastOrNull() ?: inParentheses
        } else {
            // Otherwise take the last word of the whole name
            shortNameWithoutIgnoredParts = fullPlayerName.split(" ").lastOrNull() ?: fullPlayerName
        }

        // Add the "me" prefix if this is the current player's ID
        return addMePrefixIfCurrentPlayer(shortNameWithoutIgnoredParts, playerId)
    }

    /**
     * Returns without ever invoking the callback when the id is already cached. getPlayerNameById
     * checks the cache first, so it only reaches this method on a miss.
     */
    private fun loadPlayerNameAsync(playerId: String, callback: (String) -> Unit) {
        // Check if already in cache to avoid unnecessary requests
        if (playerNameCache.containsKey(playerId)) {
            return
        }

        // Each lookup starts its own thread, so the callback runs on that background thread, not
        // on the UI thread; callers that touch the UI must marshal it themselves.
        Thread {
            try {
                // Ensure authClient is initialized before making calls
                if (!::authClient.isInitialized) {
                    log.error("AuthClient not initialized")
                    // This throw lands in the outer catch below, which still caches a fallback
                    // name and invokes the callback. Lookups before connect() therefore resolve to
                    // "Player-xxxx" instead of failing.
                    throw IllegalStateException("AuthClient not initialized. Call connect() first.")
                }

                var name: String
                var color: String?

                try {
                    val lang = tetrisUI.appLang
                    val result = authClient.getUserName(
                        playerId,
                        AUTH_APP, lang
                    )
                    log.info("Got result from AuthRegularClient.getUserName: {}", result)

                    // Extract name from UserNameDto object
                    name = result.theName()
                    color = result.theColorEn()

                    log.info("Got player name: $name from UserNameDto.theName()")
                    log.info("Got player color: $color from UserNameDto.theColor()")
                } catch (e: Exception) {
                    log.error("Error calling getUserName method", e)
                    val playerIdChars = Math.min(4, playerId.length)
                    val playerIdPart = playerId.substring(0, playerIdChars)
                    name = "Player-$playerIdPart"
                    color = null
                }
                
                // Cache the result
                playerNameCache[playerId] = name

                // A missing color leaves any earlier cached color for this id untouched.
                if (color != null) {
                    playerColorCache[playerId] = color
                    log.info("Cached color for player $playerId: $color")
                }

                // Cache the short name
                val shortName = calculateShortName(name, playerId)
                playerShortNameCache[playerId] = shortName
                log.info("Cached short name for player $playerId: $shortName")
                
                // Call the callback with the name
                callback(name)
            } catch (e: Exception) {
                log.error("Error loading player name", e)
                // Provide a fallback name if there's an error
                val playerIdChars = Math.min(4, playerId.length)
                val playerIdPart = playerId.substring(0, playerIdChars)
                val fallbackName = "Player-$playerIdPart"
                playerNameCache[playerId] = fallbackName
                
                // Cache the short name for the fallback name
                val shortName = calculateShortName(fallbackName, playerId)
                playerShortNameCache[playerId] = shortName
                
                callback(fallbackName)
            }
        }.start()
    }

    fun getLobbyClient(): LobbyClient {
        return lobbyClient
    }

    fun getNatsClient(): NatsClient {
        return natsClient
    }

    fun getQNamer(): QNamer {
        return qnamer
    }

    fun disconnect() {
        if (::lobbyClient.isInitialized) {
            log.info("stop lobby client")
            try {
                lobbyClient.stop()
            }
            catch(e: Exception) {
                log.error("Error stopping lobby client", e)
            }
        }
        else {
            log.info("lobby is not initialized")
        }

        // The game client is stopped before NATS because it was built on natsClient.
        gameClient?.disconnect()

        // Then disconnect NATS client
        if (::natsClient.isInitialized) {
            natsClient.disconnect()
            log.info("Disconnected from NATS server")
        }
        // A later connect() builds the auth, NATS and lobby clients again
        connected = false
    }

    override fun onError(message: String) {
        log.info("onError: $message")
    }

    override fun onGameStarted(lobby: GameLobby) {
        log.info("Game started in lobby: $lobby")

        // Extract the game settings from the lobby
        val gameSettings = AppConstants.extractGameSettings(lobby)

        // Replace any previous game client
        if(gameClient!=null) {
            // The previous game client is disconnected before replacement, leaving only one client
            // subscribed to game events.
            gameClient!!.disconnect()
        }
        gameClient = TetrisGameClient(natsClient, qnamer, playerId, lobby.id, tetrisUI)

        // Subscribe to game events
        gameClient!!.subscribeToGameEvents()

        // Notify the game start callback on the UI thread
        tetrisUI.enqueue {
            log.info("gameStartCallback: $gameStartCallback lobby.id: ${lobby.id}")
            // The callback is read when the queued task runs, so a callback registered before then
            // is still invoked.
            gameStartCallback?.invoke(gameSettings, lobby.id)
        }
    }

    fun getGameClient(): TetrisGameClient? = gameClient

    override fun onLobbiesList(lobbies: List<GameLobby>) {
        log.info("Received lobbies list: $lobbies")

        tetrisUI.enqueue {
            getLobbiesCallback?.accept(lobbies)
            // The list callback is one-shot and is cleared after a single delivery on the UI
            // thread.
            getLobbiesCallback = null
        }
    }

    private var joinedOrCreatedCallback: Consumer<GameLobby>? = null

    fun onJoinedOrCreated(callback: Consumer<GameLobby>) {
        joinedOrCreatedCallback = callback
    }

    // Store the callback for when a lobby is created
    private var createLobbyCallback: Consumer<GameLobby>? = null

    fun onCreateLobby(callback: Consumer<GameLobby>) {
        createLobbyCallback = callback
    }

    // Store the callback for when a lobby is removed
    private var removeLobbyCallback: Consumer<GameLobby>? = null

    fun onRemoveLobby(callback: Consumer<GameLobby>) {
        removeLobbyCallback = callback
    }

    override fun onLobbyCreated(lobby: GameLobby) {
        log.info("New lobby created: $lobby")

        // Membership is computed on the listener thread before queuing; the UI task uses this
        // snapshot.
        val isPlayerInLobby = lobby.players.contains(playerId)
        log.info("Current player $playerId is in lobby: $isPlayerInLobby")

        tetrisUI.enqueue {
            // Always call the regular callback for any lobby created
            createLobbyCallback?.accept(lobby)

            // If the current player is in the lobby, call joinedOrCreatedCallback for lobby creation (both by this player and other players)
            if(isPlayerInLobby) {
                log.info("Current player is in lobby, triggering joinedOrCreated callback")
                joinedOrCreatedCallback?.accept(lobby)
                // One-shot like the join callback: later updates of this lobby reach the lobby screen
                joinedOrCreatedCallback = null
            }

            // Also call the lobby update callbacks
            for(cb in lobbyUpdateCallbacks) {
                cb.accept(lobby)
            }
        }

    }

    override fun onLobbyJoined(lobby: GameLobby) {
        log.info("Joined lobby: $lobby")

        val isPlayerInLobby = lobby.players.contains(playerId)
        log.info("Current player $playerId is in lobby: $isPlayerInLobby")

        tetrisUI.enqueue {
            if(joinLobbyCallback != null) {
                log.info("Explicit join request response") //A real response to a explicit join request
                joinLobbyCallback?.accept(lobby)
                // The join callback is one-shot, consumed by the first onLobbyJoined after it was
                // registered.
                joinLobbyCallback = null
            }

            // If the current player is in the lobby, call joinedOrCreatedCallback
            if(isPlayerInLobby) {
                log.info("Current player is in lobby, triggering joinedOrCreated callback")
                joinedOrCreatedCallback?.accept(lobby)
                // One-shot like the join callback: later updates of this lobby reach the lobby screen
                joinedOrCreatedCallback = null
            }

            // Also call the lobby update callbacks
            for(cb in lobbyUpdateCallbacks) {
                cb.accept(lobby)
            }
        }
    }

    override fun onLobbyLeft(lobby: GameLobby) {
        log.info("Left lobby: $lobby")
        tetrisUI.enqueue {
            leaveLobbyCallback?.accept(true)
            leaveLobbyCallback = null

            for(cb in lobbyUpdateCallbacks) {
                cb.accept(lobby)
            }
        }
    }

    override fun onLobbyRemoved(lobby: GameLobby) {
        // Runs directly on the listener's thread rather than through tetrisUI.enqueue.
        removeLobbyCallback?.accept(lobby)
    }

    fun currentLobbyGame(): GameLobby? {
        return lobbyClient.getCurrentLobby()
    }
}
