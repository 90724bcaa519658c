package com.valmeza.games.lobby

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.games.lobby.messages.LobbyMessage
import com.valmeza.games.lobby.service.AThreadFactory
import com.valmeza.games.lobby.service.NameGeneratorService
import io.nats.client.Subscription
import org.slf4j.LoggerFactory
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Implementation of the lobby client
 */
class LobbyClientImpl(
    private val natsClient: NatsClient,
    private val qnamer: QNamer,
    private val listener: LobbyClientListener,
    private val language: String = "en",
    private val pingIntervalSeconds: Long = 30L, // Default ping interval is 30 seconds
    private val currentPlayerId: String
) : LobbyClient {
    private val log = LoggerFactory.getLogger(LobbyClientImpl::class.java)
    
    // Cache of lobbies the client knows about
    private val lobbies = mutableMapOf<UUID, GameLobby>()
    
    // Current lobby the player is in
    private var currentLobby: GameLobby? = null
    
    // NATS subscriptions
    private val subscription: Subscription
    private val allSubscription: Subscription
    
    // Ping scheduler using Java's ScheduledExecutorService in a separate thread
    private val pingScheduler = Executors.newSingleThreadScheduledExecutor(AThreadFactory("lobby.ping"))
    // Service for name generation and translation
    private val nameGeneratorService = NameGeneratorService()
    
    init {
        // Subscribe to direct messages for this player
        val dest = qnamer.clientListenLobby()
        log.info("subscribe to {}", dest)
        SubscriptionLogger.logSubscription(dest)
        // Both subscriptions feed the same handler, so an event may arrive twice; the handlers
        // below skip repeats. A null subscription throws here and fails construction.
        subscription = natsClient.subscribe(dest, MsgConverter.converter(LobbyMessage::class.java)) { _, msg ->
            handleServerMessage(msg)
        }!!

        // Subscribe to broadcast messages
        val allDest = qnamer.clientListenLobbyAll()
        log.info("subscribe to {}", allDest)
        SubscriptionLogger.logSubscription(allDest)
        allSubscription = natsClient.subscribe(allDest, MsgConverter.converter(LobbyMessage::class.java)) { _, msg ->
            handleServerMessage(msg)
        }!!

        // Set up ping scheduler
        pingScheduler.scheduleAtFixedRate(
            { sendPing() },
            pingIntervalSeconds,
            pingIntervalSeconds,
            TimeUnit.SECONDS
        )
        
        // Check if client is already in a lobby
        getMyLobby()
        
        log.info("Lobby client initialized with subscriptions and ping scheduler")
    }
    
    /**
     * Stops the client and cleans up resources
     */
    override fun stop() {
        log.info("Stopping lobby client")
        // One try covers every step, so an exception in any step skips the steps after it; the
        // ping scheduler goes first, as unsubscribing throws once the connection is closed.
        try {
            // Shutdown the ping scheduler
            pingScheduler.shutdown()
            log.debug("Ping scheduler shutdown")

            // Unsubscribe from all subscriptions
            subscription.unsubscribe()
            log.debug("Unsubscribed from direct messages")
            
            allSubscription.unsubscribe()
            log.debug("Unsubscribed from broadcast messages")
            
            // Clear cached data
            lobbies.clear()
            
            log.info("Lobby client stopped successfully")
        } catch (e: Exception) {
            log.error("Error stopping lobby client", e)
        }
    }
    
    override fun createLobby(parameters: Map<String, String>) {
         sendMessage(LobbyMessage.CreateLobby(parameters))
    }
    
    override fun joinLobby(lobbyId: UUID) {
         sendMessage(LobbyMessage.JoinLobby(lobbyId))
    }
    
    override fun leaveLobby(lobbyId:UUID) {
        sendMessage(LobbyMessage.LeaveLobby(lobbyId))
    }
    
    override fun startGame(lobbyId: UUID){
         sendMessage(LobbyMessage.StartGame(lobbyId))
    }
    
    override fun getLobbies(filter: Map<String, String>) {
         sendMessage(LobbyMessage.GetLobbies(filter))
    }
    
    /**
     * Returns a copy of the list, but the GameLobby objects and their mutable player lists are
     * shared with the cache.
     */
    override fun getCurrentLobbies(): List<GameLobby> {
        return lobbies.values.toList()
    }
    
    override fun getLobby(lobbyId: UUID): GameLobby? {
        return lobbies[lobbyId]
    }
    
    /**
     * Holds the object from the last message that set it; LobbiesList updates to the cache do not
     * replace it.
     */
    override fun getCurrentLobby(): GameLobby? {
        return currentLobby
    }
    
    /**
     * Sends a ping message to the server to indicate that the player is still active
     */
    private fun sendPing() {
        // A task that throws under scheduleAtFixedRate is never run again, so exceptions stay
        // inside this method.
        try {
            log.debug("Sending ping to server")
            sendMessage(LobbyMessage.LobbyPing(currentPlayerId))
        } catch (e: Exception) {
            log.error("Error sending ping", e)
        }
    }
    
    /**
     * Sends a GetMyLobby message to the server to check if client is already in a lobby
     */
    private fun getMyLobby() {
        try {
            log.debug("Checking if client is already in a lobby")
            sendMessage(LobbyMessage.GetMyLobby(currentPlayerId))
        } catch (e: Exception) {
            log.error("Error getting client lobby", e)
        }
    }
    
    /**
     * Sends a message to the server
     * 
     * @param message The message to send
     */
    private fun sendMessage(message: LobbyMessage) {
        // Failures are logged and sent to listener.onError, never thrown, so the public request
        // methods return without confirmation; results arrive later as server messages.
        try {
            val subject = qnamer.clientSendLobby()
            log.info("publish to {}, message: {}", subject, message)
            natsClient.publish(subject, message)
        } catch (e: Exception) {
            log.error("Error sending message", e)
            listener.onError("Error sending message: ${e.message}")
        }
    }
    
    /**
     * Translates the lobby name using the NameGeneratorService
     * 
     * @param lobby The lobby to translate
     * @return The lobby with translated name
     */
    private fun translateLobbyName(lobby: GameLobby): GameLobby {
        // Cached lobbies hold translated names, so the equality checks below compare translated
        // copies. A failed translation keeps the server name.
        if (language == "en") {
            return lobby
        }
        
        try {
            val translatedName = nameGeneratorService.translateName(lobby.name, language)
            return lobby.copy(name = translatedName)
        } catch (e: Exception) {
            log.error("Error translating lobby name", e)
            return lobby
        }
    }
    
    /**
     * Handles messages from the server
     * 
     * @param message The message from the server
     */
    private fun handleServerMessage(message: LobbyMessage) {
        log.info("incoming message: {}", message)
        when (message) {
            is LobbyMessage.LobbyCreated -> {
                // Translate the lobby name
                val translatedLobby = translateLobbyName(message.lobby)

                // Check if we already processed this lobby
                if (!lobbies.containsKey(translatedLobby.id)) {
                    lobbies[translatedLobby.id] = translatedLobby

                    // If this client is in the player list, set it as the current lobby
                    if (translatedLobby.players.contains(currentPlayerId)) {
                        currentLobby = translatedLobby
                        log.debug("Set current lobby to {}", translatedLobby.id)
                    }

                    listener.onLobbyCreated(translatedLobby)
                } else {
                    log.debug("Ignoring duplicate LobbyCreated message for lobby {}", translatedLobby.id)
                }
            }

            is LobbyMessage.LobbyJoined -> {
                // Translate the lobby name
                val translatedLobby = translateLobbyName(message.lobby)

                // Check if we already have this exact lobby
                val existingLobby = lobbies[translatedLobby.id]
                // Data class equality compares every field, including players and parameters; an
                // identical repeat is dropped, and any change replaces the entry and notifies.
                if (existingLobby == null || existingLobby != translatedLobby) {
                    lobbies[translatedLobby.id] = translatedLobby

                    // If this client is in the player list, set it as the current lobby
                    if (translatedLobby.players.contains(currentPlayerId)) {
                        currentLobby = translatedLobby
                        log.debug("Set current lobby to {}", translatedLobby.id)
                    }

                    listener.onLobbyJoined(translatedLobby)
                } else {
                    log.debug("Ignoring duplicate LobbyJoined message for lobby {}", translatedLobby.id)
                }
            }

            is LobbyMessage.LobbyLeft -> {
                log.info("lobby left: {}", message.lobby.id)
                // Translate the lobby name
                val translatedLobby = translateLobbyName(message.lobby)

                // Check if we have this lobby
                val existingLobby = lobbies[translatedLobby.id]
                // A LobbyLeft for an uncached lobby is ignored entirely, including a DELETE, and so
                // is a repeat of the cached lobby, such as the broadcast after the direct message.
                // A DELETE may equal the cache, as a lobby always lists its master.
                if (existingLobby != null && (existingLobby != translatedLobby || message.reason == LobbyMessage.LeaveReason.DELETE)) {
                    lobbies[translatedLobby.id] = translatedLobby

                    // If this client is in the current lobby but not in the player list, clear current lobby
                    if (currentLobby?.id == translatedLobby.id && !translatedLobby.players.contains(currentPlayerId)) {
                        currentLobby = null
                        log.debug("Cleared current lobby as I left {}", translatedLobby.id)
                    } else if (currentLobby?.id == translatedLobby.id) {
                        // Another player left: the current lobby takes the new player list
                        currentLobby = translatedLobby
                    }

                    listener.onLobbyLeft(translatedLobby)

                    // If reason is DELETE, remove the lobby from our lobbies map
                    if (message.reason == LobbyMessage.LeaveReason.DELETE) {
                        lobbies.remove(translatedLobby.id)
                        listener.onLobbyRemoved(translatedLobby)
                    }
                } else {
                    log.debug("Ignoring duplicate LobbyLeft message for lobby {}", translatedLobby.id)
                }
            }

            is LobbyMessage.GameStarted -> {
                // Translate the lobby name
                val translatedLobby = translateLobbyName(message.lobby)

                // Check if we have this lobby
                if (lobbies.containsKey(translatedLobby.id)) {
                    // Current lobby as it was before this message
                    val previousLobby = currentLobby
                    // Check if this is our current lobby
                    if (previousLobby?.id == translatedLobby.id) {
                        log.info("our game is started: {}", previousLobby?.id)
                        // currentLobby is cleared after this callback, so the listener still sees
                        // it during onGameStarted.
                        listener.onGameStarted(translatedLobby)
                        log.debug("Cleared current lobby as game started in {}", translatedLobby.id)
                        currentLobby = null
                    }
                    log.info("some other game is started({}), our game is: {}", translatedLobby.id, previousLobby?.id?:"null")
                    lobbies.remove(translatedLobby.id)
                    listener.onLobbyRemoved(translatedLobby)
                } else {
                    log.debug("Ignoring GameStarted message for non-existent lobby {}", translatedLobby.id)
                }
            }

            is LobbyMessage.LobbiesList -> {
                log.info("on lobbiesList")
                // Translate all lobby names
                val translatedLobbies = message.lobbies.map { translateLobbyName(it) }

                // Update our cache and notify the listener
                for (lobby in translatedLobbies) {
                    // Merges into the cache: lobbies missing from the list stay cached, and the
                    // listener still receives the full list, unchanged entries included.
                    val existingLobby = lobbies[lobby.id]
                    if (existingLobby != null && existingLobby == lobby) {
                        // This lobby is already properly cached, no need to update
                        continue
                    }
                    lobbies[lobby.id] = lobby
                }

                listener.onLobbiesList(translatedLobbies)
            }

            is LobbyMessage.Error -> {
                listener.onError(message.message)
            }

            is LobbyMessage.LobbyPing -> {
                // Log ping response but don't take any action
                log.debug("Received ping from server")
            }

            is LobbyMessage.MyLobby -> {
                // The lobby is cached and onLobbyJoined fires even when this player is not listed;
                // a null lobby clears currentLobby but leaves the cache intact.
                if (message.lobby != null) {
                    // Translate the lobby name
                    val translatedLobby = translateLobbyName(message.lobby)
                    
                    // Add lobby to cache and set as current
                    lobbies[translatedLobby.id] = translatedLobby
                    if (translatedLobby.players.contains(currentPlayerId)) {
                        currentLobby = translatedLobby
                        log.debug("Set current lobby to {} after reconnection", translatedLobby.id)
                    }
                    
                    // Notify listener about successful reconnection
                    listener.onLobbyJoined(translatedLobby)
                    log.info("Reconnected to lobby: ${translatedLobby.id}")
                } else {
                    // Not in any lobby, clear current lobby
                    currentLobby = null
                    log.debug("Not in any lobby")
                }
            }

            else -> {
                log.warn("Received unexpected message type: ${message::class.java.simpleName}")
            }
        }
    }
}
