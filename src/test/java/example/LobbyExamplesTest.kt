package example

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.valmeza.tetris.NetworkStubs
import example.load.LoadTestExample
import example.tgame.TGameLobbyExample
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.slf4j.LoggerFactory

class LobbyExamplesTest {

    companion object {
        private lateinit var stubs: NetworkStubs
        @BeforeClass @JvmStatic fun start() { stubs = NetworkStubs(withGameServer = false) }
        @AfterClass @JvmStatic fun stop() = stubs.close()
    }

    @Test
    fun twoPlayerRunEndsWithBothPlayersSeeingTheGameStart() {
        // Collects the example's log events in memory to see which players saw their game start.
        val seen = ListAppender<ILoggingEvent>().apply { start() }
        (LoggerFactory.getLogger(TGameLobbyExample::class.java) as Logger).addAppender(seen)
        TGameLobbyExample().start()
        val starts = seen.list.map { it.formattedMessage }.filter { "GAME STARTED SUCCESSFULLY" in it }
        // Each start message begins with the player's tag, so the set must hold both tags however
        // often each was logged.
        assertEquals(setOf("[player1]", "[player2]"), starts.map { it.substringBefore(' ') }.toSet())
    }

    @Test
    fun loadRunEndsAndCountsStartedGames() {
        val run = LoadTestExample(4)
        run.start()
        assertTrue(run.startedGames.isNotEmpty())
        // Every started game comes from a lobby, so there are at least as many distinct lobbies as
        // started games.
        assertTrue(run.lobbies.toSet().size >= run.startedGames.size)
    }
}
