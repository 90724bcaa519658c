// Stand-in of the tetris game server, for this machine. It signs in and connects like the lobby
// examples' server, runs the project's lobby server for app "tetris" and, for each started game,
// hands out figures from the project's ServerFigureProvider (one ServerPerClientProvider per
// player), turns the players' statuses into standings about once a second, and ends the game
// when every player has left it or its duration is over.
package stubs

import com.valmeza.common.auth2.AuthServerClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyLibrary
import com.valmeza.games.lobby.LobbyServer
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.provider.ServerFigureProvider
import com.valmeza.tetris.logic.figure.provider.ServerPerClientProvider
import com.valmeza.tetris.messages.MsgBaseTetris
import com.valmeza.tetris.messages.MsgGameEnded
import com.valmeza.tetris.messages.MsgGameStandings
import com.valmeza.tetris.messages.MsgGetNextFigures
import com.valmeza.tetris.messages.MsgNextFigures
import com.valmeza.tetris.messages.MsgPlayerStatus
import com.valmeza.tetris.messages.PlayerStanding
import com.valmeza.games.lobby.service.AThreadFactory
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

class TetrisGameServerStub(
    authServer: String = "http://localhost:8080",
    natsServer: String = "localhost:4222",
    /** Time given to the players' last statuses after the duration is over. */
    private val graceMs: Long = 5000,
) : AutoCloseable {
    private class Game(val lobby: GameLobby, val durationMs: Long, figures: ServerFigureProvider) {
        val start = System.currentTimeMillis()
        val providers = lobby.players.associateWith { ServerPerClientProvider(figures) }
        val statuses = ConcurrentHashMap(lobby.players.associateWith { MsgPlayerStatus(lobby.id, it, 0, true) })
    }

    private val log = LoggerFactory.getLogger(TetrisGameServerStub::class.java)
    private val qnamer = QNamer(AppConstants.appName)
    private val natsClient = NatsClient()
    private val games = ConcurrentHashMap<UUID, Game>()
    private val ticker = Executors.newSingleThreadScheduledExecutor(AThreadFactory("game.standings"))
    private val lobbyServer: LobbyServer

    init {
        val auth = AuthServerClient(TestLocalStore(), "<SERVER_SECRET>", authServer).getAuthData(AppConstants.appName)
        check(natsClient.connectSecure("nats://$natsServer", auth.jwt, auth.nkeySeed)) { "no NATS connection" }
        natsClient.subscribe(qnamer.serverListenGameEverything(), MsgConverter.converter(MsgBaseTetris::class.java)) { subject, msg ->
            onMessage(subject.clientId(), msg)
        }
        lobbyServer = LobbyLibrary.createServer(AppConstants.appName, natsClient, 2, 4, ::startGame) { log.info("player {} left", it) }
        ticker.scheduleAtFixedRate({ games.values.forEach(::tick) }, 1, 1, TimeUnit.SECONDS)
        log.info("tetris game server stand-in started")
    }

    private fun startGame(lobby: GameLobby) {
        val settings = AppConstants.extractNetworkGameSettings(lobby)
        val figures = ServerFigureProvider(DefGlassSizes.loadFigures(settings.useNonStandardFigures))
        games[lobby.id] = Game(lobby, settings.getGameDurationMs(), figures)
        log.info("game {} started for {}", lobby.id, lobby.players)
    }

    private fun onMessage(playerId: String, msg: MsgBaseTetris) {
        val game = games[msg.gameId] ?: return log.warn("message for no running game: {}", msg.gameId)
        when (msg) {
            is MsgGetNextFigures -> game.providers[playerId]?.provideFigures(AppConstants.DEFAULT_FIGURES_TO_PROVIDE) {
                natsClient.publish(qnamer.serverSendGame(playerId), MsgNextFigures(game.lobby.id, it))
            }
            is MsgPlayerStatus -> if (game.statuses.containsKey(playerId)) game.statuses[playerId] = msg
            else -> log.warn("unexpected message {}", msg)
        }
    }

    private fun standings(game: Game): List<PlayerStanding> =
        game.statuses.values.sortedByDescending { it.score }.mapIndexed { index, status ->
            PlayerStanding(status.playerId, status.playerId, status.score, index + 1, status.stillInGame)
        }

    private fun tick(game: Game) {
        val standings = standings(game)
        val over = standings.none { it.stillInGame } ||
            System.currentTimeMillis() - game.start > game.durationMs + graceMs
        if (over && games.remove(game.lobby.id) != null) {
            game.lobby.players.forEach { natsClient.publish(qnamer.serverSendGame(it), MsgGameEnded(game.lobby.id, standings)) }
            log.info("game {} ended: {}", game.lobby.id, standings)
        } else if (!over) {
            val message = MsgGameStandings(game.lobby.id, standings.associateBy { it.playerId }, standings.first().score)
            game.lobby.players.forEach { natsClient.publish(qnamer.serverSendGame(it), message) }
        }
    }

    override fun close() {
        ticker.shutdown()
        lobbyServer.stop()
        natsClient.disconnect()
    }
}

fun main() {
    TetrisGameServerStub(
        System.getProperty("tetris.authServer", "http://localhost:8080"),
        System.getProperty("tetris.natsServer", "localhost:4222"),
    )
}
