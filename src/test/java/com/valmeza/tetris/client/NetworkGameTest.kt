/*
 * Plays one network game end to end between two TetrisClient players against NetworkStubs: connect
 * and reconnect, lobby create, list and join, start, shared figures, standings and game end. Each
 * player's TetrisUI is never started, so a daemon thread in Player polls the application's task
 * queue and runs the UI callbacks TetrisClient posts there. CompletableFutures carry those
 * callbacks to the test thread, and each is awaited for at most 15 s. A second test checks that a
 * figure list ServerFigureProvider has handed out stays unchanged after the shared sequence grows.
 */
package com.valmeza.tetris.client

import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.tetris.NetworkStubs
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.provider.ClientFigureProvider
import com.valmeza.tetris.messages.PlayerStanding
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.app.AppTask
import com.jme3.app.LegacyApplication
import java.util.Queue
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.provider.ServerFigureProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkGameTest {

    /** A player: the project's TetrisClient on a TetrisUI that is not started; its queued UI tasks run here. */
    private class Player : AutoCloseable {
        val ui = TetrisUI({}, {}, TestLocalStore(), "test").apply { setLang("en") }
        val client = TetrisClient(ui.localStore, ui)
        @Volatile private var running = true
        @Suppress("UNCHECKED_CAST")
        private val tasks = LegacyApplication::class.java.getDeclaredField("taskQueue")
            .apply { isAccessible = true }.get(ui) as Queue<AppTask<*>>
        /**
         * Runs queued tasks one at a time and sleeps 10 ms when the queue is empty, until close
         * clears running.
         */
        private val runner = thread(isDaemon = true) { while (running) tasks.poll()?.invoke() ?: Thread.sleep(10) }

        override fun close() {
            client.disconnect()
            running = false
        }
    }

    private fun <T> CompletableFuture<T>.await(): T = get(15, TimeUnit.SECONDS)

    @Test
    fun twoPlayersMeetInALobbyAndPlayOneGame() {
        // The nested use blocks close both players before the servers.
        NetworkStubs().use { Player().use { a -> Player().use { b ->
            assertTrue(a.client.connect())
            // a reconnect after a disconnect builds a new connection, which the game below runs on
            val firstNats = a.client.getNatsClient()
            a.client.disconnect()
            assertTrue(a.client.connect())
            assertNotSame(firstNats, a.client.getNatsClient())
            assertTrue(b.client.connect())

            val created = CompletableFuture<GameLobby>()
            a.client.onJoinedOrCreated { created.complete(it) }
            // Starting level 2, 10 minutes, non-standard figures and 4 next figures; both players
            // must get these back when the game starts.
            a.client.createLobby("Tetris Game", 4, startingLevel = 2, gameDurationMinutes = 10, useNonStandardFigures = true, nextFiguresCount = 4)
            val lobby = created.await()
            assertEquals(a.client.playerId, lobby.master)

            val listed = CompletableFuture<List<GameLobby>>()
            b.client.getLobbies { listed.complete(it) }
            assertTrue(listed.await().any { it.id == lobby.id })
            val joined = CompletableFuture<GameLobby>()
            b.client.onJoinedOrCreated { joined.complete(it) }
            b.client.joinLobby(lobby.id)
            assertEquals(setOf(a.client.playerId, b.client.playerId), joined.await().players.toSet())

            val starts = listOf(a, b).map { p ->
                CompletableFuture<Pair<TetrisGameSettings, UUID>>().also { f -> p.client.onGameStartCallback { s, id -> f.complete(s to id) } }
            }
            a.client.startGame(lobby.id)
            // Each player receives TetrisGameSettings(2, 10, true, 4, "NEW") and the lobby id as
            // the game id.
            starts.forEach { assertEquals(TetrisGameSettings(2, 10, true, 4, "NEW") to lobby.id, it.await()) }

            val figures = listOf(a, b).map { p ->
                CompletableFuture<List<FigureState>>().also { f ->
                    ClientFigureProvider(p.client.getNatsClient(), p.client.getQNamer(), lobby.id).provideFigures(100) { f.complete(it) }
                }.await()
            }
            assertEquals(100, figures[0].size)
            assertEquals(figures[0], figures[1])

            val gameA = a.client.getGameClient()!!
            val gameB = b.client.getGameClient()!!
            val standings = CompletableFuture<Map<String, PlayerStanding>>()
            // Completes only once the standings show 50 for player a, so earlier updates are
            // skipped. The copy keeps later updates from changing the asserted map.
            gameA.onGameStandingsUpdate { if (it[a.client.playerId]?.score == 50) standings.complete(HashMap(it)) }
            gameA.updateScore(50)
            assertEquals(setOf(a.client.playerId, b.client.playerId), standings.await().keys)

            val ends = listOf(gameA, gameB).map { g -> AtomicInteger().also { n -> g.onGameEnded { n.incrementAndGet() } } }
            gameA.updateGameStatus(false)
            gameB.updateGameStatus(false)
            val end = System.currentTimeMillis() + 15_000
            // Waits until both players hear the end, then 2.5 s more, so a second end event would
            // also be counted; each count must be exactly 1.
            while (ends.any { it.get() == 0 } && System.currentTimeMillis() < end) Thread.sleep(50)
            Thread.sleep(2500)
            assertEquals(listOf(1, 1), ends.map { it.get() })
        } } }
    }

    @Test
    fun figuresHandedOutStayReadableWhenTheSharedSequenceGrows() {
        val provider = ServerFigureProvider(DefGlassSizes.loadFigures(false))
        lateinit var first: List<FigureState>
        provider.getFigures(0, 5) { first = it }
        provider.getFigures(5, 5) {}
        // The five figures handed out first must still equal the start of genFigures after a
        // second request has extended the sequence.
        assertEquals(provider.genFigures.take(5), first.toList())
    }
}
