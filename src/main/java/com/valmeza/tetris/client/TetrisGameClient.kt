/*
 * Connects one player to one networked game: it subscribes to the game queue named by qnamer,
 * decodes each message as MsgBaseTetris and dispatches it by subtype. A one-thread scheduler
 * meanwhile publishes this player's score and in-game flag at a fixed interval. Incoming messages
 * update the stored standings, best score and start time, and registered callbacks are handed to
 * tetrisUI.enqueue rather than called directly. Register callbacks first, then call
 * subscribeToGameEvents, which also starts the status updates; a game-ended message or disconnect
 * shuts the scheduler down.
 */
package com.valmeza.tetris.client

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.games.lobby.service.AThreadFactory
import com.valmeza.tetris.messages.MsgBaseTetris
import com.valmeza.tetris.messages.MsgGameEnded
import com.valmeza.tetris.messages.MsgGameStandings
import com.valmeza.tetris.messages.MsgGameStarted
import com.valmeza.tetris.messages.MsgNextFigures
import com.valmeza.tetris.messages.MsgPlayerStatus
import com.valmeza.tetris.messages.PlayerStanding
import com.valmeza.tetris.ui.TetrisUI

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisGameClient(
    private val natsClient: NatsClient,
    private val qnamer: QNamer,
    val playerId: String,
    val gameId : UUID,
    private val tetrisUI: TetrisUI,
    private val updateIntervalSeconds: Int = 1
) {
    private val log: Logger = LoggerFactory.getLogger(TetrisGameClient::class.java)

    /**
     * Overwritten by each standings message for this game and reset to 0 when the game ends.
     */
    var bestScore: Int = 0 // Best score in the game
        private set
    /**
     * Volatile because the caller writes it and the scheduler thread reads it on every tick.
     */
    @Volatile
    private var currentScore = 0
    /**
     * Taken from the MsgGameStarted timestamp.
     */
    private var gameStartTime: Long = 0

    /**
     * Holds the standings from the latest accepted standings message and is emptied at game end.
     */
    private val playerStandings = ConcurrentHashMap<String, PlayerStanding>()
    @Volatile
    private var stillInGame = true
    // Callbacks
    private val gameStandingsCallbacks = mutableListOf<Consumer<Map<String, PlayerStanding>>>()
    /**
     * Filled by the on* methods and iterated only inside tasks passed to tetrisUI.enqueue.
     */
    private val gameEndedCallbacks = mutableListOf<Consumer<List<PlayerStanding>>>()
    private val gameStartedCallbacks = mutableListOf<Consumer<Long>>() // startTime

    // Scheduler for periodic updates
    private val scheduler = Executors.newScheduledThreadPool(1, AThreadFactory("client.scheduler"))
    /**
     * Records each subscribed queue so that disconnect can unsubscribe it.
     */
    private val subs = mutableListOf<String>()


    /**
     * Returns the live map, not a snapshot, so callers see later replacements and clears.
     */
    fun getPlayerStandings(): Map<String, PlayerStanding> = playerStandings

    /**
     * Each call adds another subscription and schedules another periodic status task.
     */
    fun subscribeToGameEvents() {
        val queue = qnamer.clientListenGame()
        log.info("Subscribing to game events on queue: $queue")
        // The handler ignores its first argument and passes the decoded message on.
        natsClient.subscribe(queue, MsgConverter.converter(MsgBaseTetris::class.java)) { _, msg ->
            handleMessage(msg)
        }
        subs.add(queue)
        startStatusUpdates()
    }

    private fun handleMessage(message: MsgBaseTetris) {
        when(message){
            is MsgGameStarted -> handleGameStarted(message)
            is MsgGameStandings -> handleGameStandings(message)
            is MsgGameEnded -> {
                handleGameEnded(message)
            }
            is MsgNextFigures -> {
                handleGameNextFigures(message)
            }
            else -> {
                // Any subtype other than the four above is only logged.
                log.warn("Unknown message type received: ${message::class.java.simpleName}")
            }
        }
    }

    private fun handleGameNextFigures(message: MsgNextFigures) {
        // Next-figure messages are only logged here.
        log.debug("message should be handled with figure provider")
    }


    private fun startStatusUpdates() {
        // The initial delay of 0 sends a status at once. The lambda reads the fields at each tick,
        // so with a 1-second interval, updateScore(300) at 2.5 s goes out at the 3 s tick.
        scheduler.scheduleAtFixedRate(
            { sendPlayerStatus(currentScore, stillInGame) },
            0, updateIntervalSeconds.toLong(), TimeUnit.SECONDS
        )
    }

    fun stopStatusUpdates() {
        // A shut-down executor cannot be restarted; scheduling on it again throws
        // RejectedExecutionException.
        scheduler.shutdown()
    }

    fun updateScore(score: Int) {
        currentScore = score
    }

    fun updateGameStatus(inGame: Boolean) {
        stillInGame = inGame
    }

    /**
     * Sends the given arguments, not the fields, so it can also be called for a one-off status.
     */
    fun sendPlayerStatus(score: Int, stillInGame: Boolean) {
        val status = MsgPlayerStatus(
            gameId = gameId,
            playerId = playerId,
            score = score,
            stillInGame = stillInGame
        )
        val queue = qnamer.clientSendGame()
        log.info("Sending player status to queue: $queue, scores: {}", score)
        natsClient.publish(queue, status)
    }


    private fun handleGameStarted(msg: MsgGameStarted) {
        log.info("Game started: ${msg.gameId}, timestamp: ${msg.timestamp}")
        // Stored before enqueuing, so callbacks read the field when they run.
        gameStartTime = msg.timestamp
        // Notify callbacks
        tetrisUI.enqueue {
            gameStartedCallbacks.forEach { it.accept(gameStartTime) }
        }
    }

    private fun handleGameStandings(msg: MsgGameStandings) {
        log.debug("Game standings update for game: {}", msg.gameId)
        // Standings for another game are dropped, and the map and best score are left unchanged.
        if (gameId != msg.gameId) {
            log.error("Game id mismatch. Expected: $gameId, Received: ${msg.gameId}")
            return
        }
        // Update standings
        playerStandings.clear()
        // The map is cleared first, so players missing from the message disappear.
        playerStandings.putAll(msg.standings)
        bestScore = msg.bestScore
        // Notify callbacks with this message's standings, as the live map may change before they run
        tetrisUI.enqueue {
            gameStandingsCallbacks.forEach { it.accept(msg.standings) }
        }
    }

    /**
     * Final standings come from the message itself, because the local map is cleared right after
     * the callbacks are queued.
     */
    private fun handleGameEnded(msg: MsgGameEnded) {
        log.info("Game ended: ${msg.gameId}, gameEndedCallbacks: {}", gameEndedCallbacks.size)
        // Notify callbacks
        tetrisUI.enqueue {
            gameEndedCallbacks.forEach { it.accept(msg.finalStandings) }
        }
        // Stop status updates
        stopStatusUpdates()
        // Clear standings
        playerStandings.clear()
        bestScore = 0
    }

    /**
     * A callback added after an event has been handled does not receive that event.
     */
    fun onGameStandingsUpdate(callback: Consumer<Map<String, PlayerStanding>>) {
        gameStandingsCallbacks.add(callback)
    }

    fun onGameEnded(callback: Consumer<List<PlayerStanding>>) {
        gameEndedCallbacks.add(callback)
    }

    fun onGameStarted(callback: Consumer<Long>) {
        gameStartedCallbacks.add(callback)
    }

    fun disconnect() {
        stopStatusUpdates()
        // subs is not cleared, so a later call would unsubscribe the same queues again.
        subs.forEach { natsClient.unsubscribe(it) }
        log.info("Tetris Game Client disconnected")
    }
}
