/*
 * Runs a matchmaking lobby over NATS. Client requests arrive on one subscription and are queued
 * onto a single lobby thread. That thread owns the lobby map and the per-player activity
 * timestamps, and it answers by publishing to a per-client subject and to a shared broadcast
 * subject. A scheduled task queues an inactivity sweep onto the same thread at a fixed interval,
 * so sweeps and request handlers never run at the same time. Starting a game hands the lobby to
 * the start callback and drops it from the server, and stop ends the subscription and both
 * executors.
 */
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
 * minPlayers and maxPlayers are copied into every lobby created here. pingIntervalSeconds sets how
 * often inactivity is checked, and playerTimeoutSeconds sets how long a player may stay silent, so
 * with the defaults a silent player is removed roughly 90 to 120 seconds after their last
 * activity.
 */
class LobbyServerImpl(
    private val natsClient: NatsClient,
    private val qnamer: QNamer,
    private val minPlayers: Int,
    private val maxPlayers: Int,
    private val onGameStartCallback: (lobby: GameLobby) -> Unit,
    private val onPlayerDisconnectedCallback: (clientId: String) -> Unit = {},
    private val pingIntervalSeconds: Long = 30,
    private val playerTimeoutSeconds: Long = 90
) : LobbyServer {
    private val log = LoggerFactory.getLogger(LobbyServerImpl::class.java)
    // The only thread that reads or writes lobbies and playerPingData. Both are plain
    // unsynchronized maps, so any new access to them must also be submitted here.
    private val lobbyExecutor = Executors.newSingleThreadExecutor(
        AThreadFactory("lobby"),
    )

    // Only triggers sweeps; the sweep body itself is handed to lobbyExecutor rather than run on
    // this thread.
    private val timeoutScheduler = Executors.newSingleThreadScheduledExecutor(
        AThreadFactory("lobby.timeout"),
    )

    // Lobbies keyed by their id. Join and leave change the stored lobby's players in place, while
    // a master change replaces the entry with a copy that carries the new master.
    private val lobbies = mutableMapOf<UUID, GameLobby>()
    // Maps a client id to the epoch-millisecond time of its last create, join, ping or GetMyLobby;
    // a missing entry reads as 0 through getPlayerLastPing.
    private val playerPingData = mutableMapOf<String, Long>()
    private val nameGeneratorService = NameGeneratorService()

    // Declared after the maps and executor because the subscription can deliver as soon as it is
    // created during construction, and handleClientMessage needs those fields already set. Each
    // message is decoded as a LobbyMessage and attributed to the client id taken from its subject.
    private val subscription: Subscription = qnamer.serverListenLobbyEverything().let { subject ->
        SubscriptionLogger.logSubscription(subject)
        natsClient.subscribe(
            subject,
            MsgConverter.converter(LobbyMessage::class.java),
        ) { subjInfo, lobbyMessage ->
            handleClientMessage(subjInfo.clientId(), lobbyMessage)
        }!!
    }

    init {
        // The first sweep runs one interval after construction and then once every interval; with
        // the default of 30 seconds that is at 30, 60, 90 and so on.
        timeoutScheduler.scheduleAtFixedRate(
            { checkInactivePlayers() },
            pingIntervalSeconds,
            pingIntervalSeconds,
            TimeUnit.SECONDS
        )
        log.info("Lobby server initialized with subscription and timeout scheduler")
    }

    // Linear scan that returns the id of the first lobby whose players contain the id, or null
    // when no lobby does.
    private fun findPlayerLobby(playerId: String) =
        lobbies.entries.find { it.value.players.contains(playerId) }?.key

    private fun updatePlayerPing(playerId: String) {
        playerPingData[playerId] = System.currentTimeMillis()
    }

    // Falling back to 0 makes a player with no recorded activity count as timed out at the next
    // sweep, since 0 is below any threshold computed from the current clock.
    private fun getPlayerLastPing(playerId: String): Long {
        return playerPingData[playerId] ?: 0L
    }

    private fun addPlayerPingData(playerId: String) {
        playerPingData[playerId] = System.currentTimeMillis()
    }

    private fun removePlayerPingData(playerId: String) {
        playerPingData.remove(playerId)
    }

    // Runs on the scheduler thread but only queues the work; errors inside the sweep are logged
    // here so they do not stay hidden in the discarded Future.
    private fun checkInactivePlayers() {
        lobbyExecutor.submit {
            try {
                log.debug("Checking for inactive players")
                // Anyone last seen before this instant has timed out; with playerTimeoutSeconds =
                // 90 and now = 1,000,000 ms the threshold is 910,000 ms.
                val timeoutThreshold = System.currentTimeMillis() - (playerTimeoutSeconds * 1000)

                // Iterate over a copy, since handling a timeout may remove lobbies
                HashMap(lobbies).forEach { (lobbyId, lobby) ->
                    val inactivePlayers = lobby.players.filter { playerId ->
                        val inactive = getPlayerLastPing(playerId) < timeoutThreshold
                        if (inactive) {
                            log.info("Player $playerId timed out in lobby $lobbyId")
                        }
                        inactive
                    }

                    // The inactive players are collected into a separate list first, so removing
                    // them from lobby.players inside handlePlayerTimeout does not disturb this
                    // loop.
                    inactivePlayers.forEach { playerId ->
                        handlePlayerTimeout(playerId, lobbyId)
                    }
                }
            } catch (e: Exception) {
                log.error("Error checking for inactive players", e)
            }
        }
    }

    // Re-reads the lobby from the map on every call because an earlier timeout in the same sweep
    // may have replaced the entry with a copy or removed it. The guards make a repeated call for
    // the same player a no-op.
    private fun handlePlayerTimeout(playerId: String, lobbyId: UUID) {
        val lobby = lobbies[lobbyId] ?: return
        if (!lobby.players.contains(playerId)) return

        lobby.players.remove(playerId)
        removePlayerPingData(playerId)

        log.info("Player $playerId timed out and was removed from lobby $lobbyId")

        // Same steps as the master branch of handleLeaveLobby, with TIMEOUT as the reason; as
        // there, onPlayerDisconnectedCallback runs only in the non-master branch.
        if (playerId == lobby.master) {
            if (lobby.players.isEmpty()) {
                val removedLobby = lobbies.remove(lobbyId)
                log.info("Removed empty lobby $lobbyId after master timeout")
                broadcastLobbyLeft(removedLobby!!, LobbyMessage.LeaveReason.DELETE)
            } else {
                // The next master is the first element the players collection yields.
                val newMaster = lobby.players.first()
                val newLobby = lobby.copy(master = newMaster)
                lobbies[newLobby.id] = newLobby
                log.info("Assigned new master $newMaster for lobby ${newLobby.id} after master timeout")

                sendMessageToClient(
                    playerId,
                    LobbyMessage.LobbyLeft(
                        newLobby, LobbyMessage.LeaveReason.TIMEOUT
                    )
                )
                newLobby.players.forEach {
                    sendMessageToClient(it, LobbyMessage.LobbyJoined(newLobby))
                }
                broadcastLobbyLeft(newLobby, LobbyMessage.LeaveReason.TIMEOUT)
            }
        } else {
            // The removed player is told it left, each remaining player receives the updated
            // lobby, and then every listener on the broadcast subject is told.
            sendMessageToClient(
                playerId,
                LobbyMessage.LobbyLeft(lobby, LobbyMessage.LeaveReason.TIMEOUT)
            )
            lobby.players.forEach { sendMessageToClient(it, LobbyMessage.LobbyJoined(lobby)) }
            broadcastLobbyLeft(lobby, LobbyMessage.LeaveReason.TIMEOUT)
            onPlayerDisconnectedCallback(playerId)
        }
    }

    // Unsubscribing first stops new requests from being queued. The clear task is queued behind
    // pending work, and shutdown still lets queued tasks run, but this method does not wait for
    // them to finish.
    override fun stop() {
        log.info("Stopping lobby server")
        try {
            subscription.unsubscribe()
            log.debug("Unsubscribed from client messages")

            // The maps are cleared on the lobby thread, after the tasks already queued there.
            lobbyExecutor.execute {
                lobbies.clear()
                playerPingData.clear()
            }
            lobbyExecutor.shutdown()
            log.debug("Lobby executor shutdown")

            timeoutScheduler.shutdown()
            log.debug("Timeout scheduler shutdown")

            log.info("Lobby server stopped successfully")
        } catch (e: Exception) {
            log.error("Error stopping lobby server", e)
        }
    }

    // Called on the NATS delivery thread, where only the logging happens. The whole dispatch is
    // queued, so handlers run one at a time in the order messages were received.
    private fun handleClientMessage(clientId: String, message: LobbyMessage) {
        log.info("Received message from client $clientId: $message")
        lobbyExecutor.submit {
            // A handler that throws is logged and answered with an error, not left in the Future
            try {
                when (message) {
                    is LobbyMessage.CreateLobby -> handleCreateLobby(clientId, message)
                    is LobbyMessage.JoinLobby -> handleJoinLobby(clientId, message)
                    is LobbyMessage.LeaveLobby -> handleLeaveLobby(clientId, message)
                    is LobbyMessage.StartGame -> handleStartGame(clientId, message)
                    is LobbyMessage.GetLobbies -> handleGetLobbies(clientId, message)
                    is LobbyMessage.LobbyPing -> handleLobbyPing(clientId, message)
                    is LobbyMessage.GetMyLobby -> handleGetMyLobby(clientId, message)
                    else -> log.warn("Received unexpected message type from client $clientId: ${message::class.java.simpleName}")
                }
            } catch (e: Exception) {
                log.error("Error handling message from client $clientId: $message", e)
                // The reply names the message class and the exception text, for example "Error
                // handling JoinLobby: " followed by the message.
                sendMessageToClient(clientId, LobbyMessage.Error("Error handling ${message::class.java.simpleName}: ${e.message}"))
            }
        }
    }

    // Records activity whether or not the client is in a lobby, then replies with a LobbyPing that
    // carries the client id.
    private fun handleLobbyPing(clientId: String, message: LobbyMessage.LobbyPing) {
        log.debug("Received ping from client $clientId")
        updatePlayerPing(clientId)
        log.debug("Updated ping timestamp for client $clientId")
        sendMessageToClient(clientId, LobbyMessage.LobbyPing(clientId))
    }

    // Lets a reconnecting client recover its lobby. Only a client found in some lobby has its
    // activity refreshed; any other client gets MyLobby with null.
    private fun handleGetMyLobby(clientId: String, message: LobbyMessage.GetMyLobby) {
        log.debug("Received GetMyLobby from client $clientId")
        val myLobby = findPlayerLobby(clientId)?.let { lobbies[it] }

        if (myLobby != null) {
            updatePlayerPing(clientId)
            sendMessageToClient(clientId, LobbyMessage.MyLobby(myLobby))
            log.debug("Sent lobby ${myLobby.id} to client $clientId for reconnection")
        } else {
            sendMessageToClient(clientId, LobbyMessage.MyLobby(null))
            log.debug("Client $clientId is not in any lobby")
        }
    }

    // The lobby gets its name from the generator with "en", the server-wide player limits and its
    // own new map of the requested parameters. Activity is recorded at once so the creator is not
    // swept before its first ping.
    private fun handleCreateLobby(clientId: String, message: LobbyMessage.CreateLobby) {
        val lobbyName = nameGeneratorService.generateName("en")
        val lobby = GameLobby(
            name = lobbyName,
            minPlayers = minPlayers,
            maxPlayers = maxPlayers,
            master = clientId,
            parameters = message.parameters.toMutableMap(),
        )
        lobbies[lobby.id] = lobby
        addPlayerPingData(clientId)
        log.info("Client $clientId created lobby ${lobby.id}")

        sendMessageToClient(clientId, LobbyMessage.LobbyCreated(lobby))
        broadcastNewLobby(lobby)
    }

    // Rejects unknown lobbies, repeat joins by a member or the master, and joins that would exceed
    // maxPlayers. Each rejection replies with an Error and leaves state unchanged.
    private fun handleJoinLobby(clientId: String, message: LobbyMessage.JoinLobby) {
        val lobby =
            lobbies[message.lobbyId] ?: run {
                sendMessageToClient(clientId, LobbyMessage.Error("Join Lobby, Lobby not found: ${message.lobbyId}"))
                return
            }

        if (clientId in lobby.players || clientId == lobby.master) {
            sendMessageToClient(clientId, LobbyMessage.Error("Already in this lobby"))
            return
        }
        // The size test runs on a throwaway copy so a rejected join never touches lobby.players;
        // with maxPlayers 4 and four players present, the copy holds 5 and the join is refused.
        val newPlayers = lobby.players.toMutableSet()
        newPlayers.add(clientId)

        if (newPlayers.size > lobby.maxPlayers) {
            sendMessageToClient(clientId, LobbyMessage.Error("Lobby is full"))
            return
        }

        lobby.players.add(clientId)
        addPlayerPingData(clientId)
        log.info("Client $clientId joined lobby ${lobby.id}")

        // Every member, including the new one, gets the full lobby, and then the broadcast subject
        // gets the same update for lobby listings.
        lobby.players.forEach { sendMessageToClient(it, LobbyMessage.LobbyJoined(lobby)) }
        broadcastLobbyJoined(lobby)
    }

    // Requests from clients always use the REGULAR reason, because the dispatcher passes only two
    // arguments.
    private fun handleLeaveLobby(
        clientId: String,
        message: LobbyMessage.LeaveLobby,
        reason: LobbyMessage.LeaveReason = LobbyMessage.LeaveReason.REGULAR
    ) {
        val lobby =
            lobbies[message.lobbyId] ?: run {
                sendMessageToClient(clientId, LobbyMessage.Error("Leave Lobby, Lobby not found: ${message.lobbyId}"))
                return
            }
        if (clientId !in lobby.players) {
            sendMessageToClient(clientId, LobbyMessage.Error("Not in this lobby"))
            return
        }

        lobby.players.remove(clientId)
        removePlayerPingData(clientId)
        log.info("Client $clientId left lobby ${lobby.id} with reason: $reason")

        // When the master leaves, an emptied lobby is removed and announced with DELETE. Otherwise
        // the first remaining player becomes master, the map entry is replaced, and both members
        // and listeners receive the new lobby.
        if (clientId == lobby.master) {
            if (lobby.players.isEmpty()) {
                val removedLobby = lobbies.remove(lobby.id)
                log.info("Removed empty lobby ${lobby.id}")
                broadcastLobbyLeft(removedLobby!!, LobbyMessage.LeaveReason.DELETE)
            } else {
                val newMaster = lobby.players.first()
                val newLobby = lobby.copy(master = newMaster)
                lobbies[newLobby.id] = newLobby
                log.info("Assigned new master $newMaster for lobby ${newLobby.id}")

                sendMessageToClient(clientId, LobbyMessage.LobbyLeft(newLobby, reason))
                newLobby.players.forEach { sendMessageToClient(it, LobbyMessage.LobbyJoined(newLobby)) }
                broadcastLobbyLeft(newLobby, reason)
            }
        } else {
            sendMessageToClient(clientId, LobbyMessage.LobbyLeft(lobby, reason))
            lobby.players.forEach { sendMessageToClient(it, LobbyMessage.LobbyJoined(lobby)) }
            broadcastLobbyLeft(lobby, reason)
            onPlayerDisconnectedCallback(clientId)
        }
    }

    // Only the master may start, and only when canStart holds; the error text reports the lobby's
    // own player bounds.
    private fun handleStartGame(clientId: String, message: LobbyMessage.StartGame) {
        val lobby =
            lobbies[message.lobbyId] ?: run {
                sendMessageToClient(clientId, LobbyMessage.Error("Start Game, Lobby not found: ${message.lobbyId}"))
                return
            }
        if (clientId != lobby.master) {
            sendMessageToClient(clientId, LobbyMessage.Error("Only the master can start the game"))
            return
        }

        if (!lobby.canStart()) {
            sendMessageToClient(
                clientId,
                LobbyMessage.Error("Cannot start the game: need between ${lobby.minPlayers} and ${lobby.maxPlayers} players")
            )
            return
        }

        log.info("Client $clientId started game for lobby ${lobby.id}")
        // The callback runs before the lobby is removed. If it throws, the lobby stays listed,
        // nothing is broadcast, and the client gets an error.
        onGameStartCallback(lobby)
        // Removal happens only after the callback returns, so once GameStarted is broadcast the
        // lobby can no longer be joined or listed.
        val removedLobby = lobbies.remove(lobby.id)
        broadcastGameStarted(removedLobby!!)
    }

    // An empty filter returns every lobby. Otherwise every filter entry must match, and then a
    // "criteria" entry, if present, runs a case-insensitive substring search on id or name. The
    // results are sorted by player count, largest first, and cut to 20.
    private fun handleGetLobbies(clientId: String, message: LobbyMessage.GetLobbies) {
        val criteria = message.filter
        val heavyCriteria = criteria["criteria"]
        // Numbers and booleans are compared as strings. For example, {"maxPlayers": "4", "isFull":
        // "false", "mode": "duel"} keeps lobbies with maxPlayers 4 that are not full and whose
        // parameter mode equals duel, since any other key is looked up in parameters.
        val filteredLobbies = if (criteria.isEmpty()) {
            lobbies.values.toList()
        } else {
            lobbies.values.filter { lobby ->
                criteria.all { (key, value) ->
                    when (key) {
                        "criteria" -> true
                        "minPlayers" -> lobby.minPlayers.toString() == value
                        "maxPlayers" -> lobby.maxPlayers.toString() == value
                        "canStart" -> lobby.canStart().toString() == value
                        "isFull" -> lobby.isFull().toString() == value
                        else -> lobby.parameters[key] == value
                    }
                }
            }
        }.filter {
            // A lobby passes when there is no "criteria" entry. With "ab", it passes if "ab"
            // appears anywhere in its id string or its name, ignoring case.
            heavyCriteria?.let { criteria ->
                it.id.toString().contains(criteria, ignoreCase = true) || it.name.contains(
                    criteria,
                    ignoreCase = true
                )
            } ?: true
        }.sortedByDescending { it.players.size }.take(20)

        sendMessageToClient(clientId, LobbyMessage.LobbiesList(filteredLobbies))
    }

    // Publish failures are logged and swallowed, so one unreachable client cannot abort a handler
    // that is notifying several.
    private fun sendMessageToClient(clientId: String, message: LobbyMessage) {
        try {
            val clientSubject = qnamer.serverSendLobby(clientId)
            natsClient.publish(clientSubject, message)
        } catch (e: Exception) {
            log.error("Error sending message to client $clientId", e)
        }
    }

    // Each broadcast helper publishes to the shared client listening subject and, like
    // sendMessageToClient, logs and swallows publish errors.
    private fun broadcastNewLobby(lobby: GameLobby) {
        try {
            val lobbiesSubject = qnamer.clientListenLobbyAll()
            natsClient.publish(lobbiesSubject, LobbyMessage.LobbyCreated(lobby))
        } catch (e: Exception) {
            log.error("Error broadcasting new lobby", e)
        }
    }

    private fun broadcastLobbyJoined(lobby: GameLobby) {
        try {
            val lobbiesSubject = qnamer.clientListenLobbyAll()
            natsClient.publish(lobbiesSubject, LobbyMessage.LobbyJoined(lobby))
        } catch (e: Exception) {
            log.error("Error broadcasting lobby joined", e)
        }
    }

    private fun broadcastLobbyLeft(lobby: GameLobby, reason: LobbyMessage.LeaveReason = LobbyMessage.LeaveReason.REGULAR) {
        try {
            val lobbiesSubject = qnamer.clientListenLobbyAll()
            natsClient.publish(lobbiesSubject, LobbyMessage.LobbyLeft(lobby, reason))
        } catch (e: Exception) {
            log.error("Error broadcasting lobby left", e)
        }
    }

    private fun broadcastGameStarted(lobby: GameLobby) {
        try {
            val lobbiesSubject = qnamer.clientListenLobbyAll()
            natsClient.publish(lobbiesSubject, LobbyMessage.GameStarted(lobby))
        } catch (e: Exception) {
            log.error("Error broadcasting game started", e)
        }
    }
}
