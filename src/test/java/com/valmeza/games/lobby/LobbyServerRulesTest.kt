/*
 * Runs LobbyServerImpl over a real NATS connection and drives it through LobbyLibrary clients. The
 * tests check capacity, master-only start, a failing start, master handover and deletion, and list
 * filters. NetworkStubs starts the servers once for the class, without the game server, and a
 * single NatsClient is shared by the server and all clients. Each test instance gets an app name
 * with a random suffix, so its subjects do not reach lobbies left over from other tests. Clients
 * record their callbacks in a queue, and the tests wait on that queue with next.
 */
package com.valmeza.games.lobby

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.games.lobby.messages.LobbyMessage
import com.valmeza.tetris.NetworkStubs
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class LobbyServerRulesTest {

    companion object {
        private lateinit var stubs: NetworkStubs
        /**
         * Connected in start only after NetworkStubs has the nats-server listening.
         */
        private val nats = NatsClient()

        @BeforeClass @JvmStatic fun start() {
            stubs = NetworkStubs(withGameServer = false)
            nats.connect("nats://localhost:4222")
        }

        @AfterClass @JvmStatic fun stop() {
            nats.disconnect()
            stubs.close()
        }
    }

    /**
     * Eight characters of a random UUID, giving a name such as "rules1a2b3c4d", keep this
     * instance's subjects apart.
     */
    private val app = "rules${UUID.randomUUID().toString().take(8)}"
    private val started = LinkedBlockingQueue<GameLobby>()
    /**
     * With both limits at 2, a lobby is full at two players, as the tests expect. The start
     * callback throws for mode "broken", and the server must answer that with an Error; otherwise
     * the callback records the started lobby.
     */
    private val server = LobbyServerImpl(nats, QNamer(app), 2, 2, { check(it.parameters["mode"] != "broken") { "start failed" }; started.add(it) })

    /** A lobby client of the project that records what it hears. */
    private inner class Client(val id: String) : LobbyClientListener {
        val events = LinkedBlockingQueue<Any>()
        // The clientId is the same id, so lobby players and masters can be compared with "c1",
        // "c2" and "c3".
        val lobby = LobbyLibrary.createClient(nats, id, app, this, clientId = id)
        override fun onLobbyCreated(lobby: GameLobby) { events.add(LobbyMessage.LobbyCreated(lobby)) }
        override fun onLobbyJoined(lobby: GameLobby) { events.add(LobbyMessage.LobbyJoined(lobby)) }
        override fun onLobbyLeft(lobby: GameLobby) { events.add(LobbyMessage.LobbyLeft(lobby)) }
        override fun onLobbiesList(lobbies: List<GameLobby>) { events.add(LobbyMessage.LobbiesList(lobbies)) }
        override fun onGameStarted(lobby: GameLobby) { events.add(LobbyMessage.GameStarted(lobby)) }
        override fun onError(message: String) { events.add(LobbyMessage.Error(message)) }
        // A removal is recorded as the plain string "removed <id>", which tests match by text.
        override fun onLobbyRemoved(lobby: GameLobby) { events.add("removed ${lobby.id}") }

        // Polls every 100 ms for up to 10 s and throws away events of another type or failing
        // match, so those events are gone for later calls. T is reified so the type check works at
        // run time.
        inline fun <reified T> next(match: (T) -> Boolean = { true }): T {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                val e = events.poll(100, TimeUnit.MILLISECONDS)
                if (e is T && match(e)) return e
            }
            throw AssertionError("$id heard no ${T::class.simpleName}")
        }
    }

    /**
     * Waits for the master's own LobbyCreated and, if another client is given, until that client's
     * id is among the players. Only then is the lobby fully populated for the test.
     */
    private fun lobbyOf(master: Client, other: Client? = null, parameters: Map<String, String> = emptyMap()): GameLobby {
        master.lobby.createLobby(parameters)
        val lobby = master.next<LobbyMessage.LobbyCreated> { it.lobby.master == master.id }.lobby
        other?.let { it.lobby.joinLobby(lobby.id); it.next<LobbyMessage.LobbyJoined> { j -> it.id in j.lobby.players } }
        return lobby
    }

    @Test
    fun fullLobbyRefusesAJoinAndOnlyTheMasterStarts() {
        val (c1, c2, c3) = listOf("c1", "c2", "c3").map(::Client)
        val lobby = lobbyOf(c1, c2)
        c3.lobby.joinLobby(lobby.id)
        // A third join must fail with exactly this message.
        assertEquals("Lobby is full", c3.next<LobbyMessage.Error>().message)
        c2.lobby.startGame(lobby.id)
        assertEquals("Only the master can start the game", c2.next<LobbyMessage.Error>().message)
        c1.lobby.startGame(lobby.id)
        c2.next<LobbyMessage.GameStarted> { it.lobby.id == lobby.id }
        // started is filled by the server's start callback; poll gives null after 10 s, and the !!
        // then fails the test.
        assertEquals(lobby.id, started.poll(10, TimeUnit.SECONDS)!!.id)
    }

    @Test
    fun aStartThatFailsOnTheServerIsAnsweredWithAnError() {
        val (c1, c2) = listOf("c1", "c2").map(::Client)
        val lobby = lobbyOf(c1, c2, parameters = mapOf("mode" to "broken"))
        c1.lobby.startGame(lobby.id)
        // The Error must carry the text thrown by the start callback.
        assertTrue(c1.next<LobbyMessage.Error>().message.contains("start failed"))
    }

    @Test
    fun currentLobbyLosesAPlayerWhoseLeaveIsHeardFirstOnTheBroadcast() {
        val (c1, c2) = listOf("c1", "c2").map(::Client)
        val lobby = lobbyOf(c1, c2)
        // the server's broadcast for c2 leaving, which may come before its direct update
        nats.publish(QNamer(app).clientListenLobbyAll(), LobbyMessage.LobbyLeft(lobby.copy(players = mutableListOf("c1"))))
        c1.next<LobbyMessage.LobbyLeft>()
        // The current lobby must follow the broadcast alone, without the direct update.
        assertEquals(listOf("c1"), c1.lobby.getCurrentLobby()!!.players)
    }

    @Test
    fun leavingMasterPassesTheLobbyOnAndTheLastOneOutDeletesIt() {
        val (c1, c2) = listOf("c1", "c2").map(::Client)
        val lobby = lobbyOf(c1, c2)
        c1.lobby.leaveLobby(lobby.id)
        // the direct LobbyJoined and the broadcast LobbyLeft race; the client reports whichever comes first
        c2.next<LobbyMessage> { it is LobbyMessage.LobbyJoined && it.lobby.master == "c2" || it is LobbyMessage.LobbyLeft && it.lobby.master == "c2" }
        c2.lobby.leaveLobby(lobby.id)
        // Once the last player has left, the other client hears the lobby removed, and the list
        // asked for afterwards is empty.
        c1.next<String> { it == "removed ${lobby.id}" }
        c1.lobby.getLobbies()
        assertTrue(c1.next<LobbyMessage.LobbiesList>().lobbies.isEmpty())
    }

    @Test
    fun lobbyListIsFilteredByParametersAndState() {
        val (c1, c2, c3) = listOf("c1", "c2", "c3").map(::Client)
        val red = lobbyOf(c1, parameters = mapOf("mode" to "red"))
        val blue = lobbyOf(c2, parameters = mapOf("mode" to "blue"))
        fun listed(filter: Map<String, String>): Set<UUID> {
            c3.lobby.getLobbies(filter)
            return c3.next<LobbyMessage.LobbiesList>().lobbies.map { it.id }.toSet()
        }
        assertEquals(setOf(red.id), listed(mapOf("mode" to "red")))
        // "isFull" false lists both one-player lobbies, and "criteria" still finds blue by its
        // uppercased name. With one player each and two needed, no lobby matches "canStart".
        assertEquals(setOf(red.id, blue.id), listed(mapOf("isFull" to "false")))
        assertEquals(setOf(blue.id), listed(mapOf("criteria" to blue.name.uppercase())))
        assertEquals(emptySet<UUID>(), listed(mapOf("canStart" to "true")))
    }
}
