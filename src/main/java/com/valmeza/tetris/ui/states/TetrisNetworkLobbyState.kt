/*
 * Shows the lobby the client has joined, lets its master start the game and lets any player leave.
 * The first draw on enable and every lobby update from the client queue a full rebuild of the
 * window on the application thread. Each rebuild reads the current lobby again from tetrisClient.
 * Player names are fetched one by one and added as their replies come in. Leaving switches back to
 * the network menu without waiting for the server's answer.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.common.auth2.AuthCommonClient
import com.valmeza.games.lobby.GameLobby
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.client.PlayerColorService
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.common.TetrisGuiConstants
import com.jme3.app.Application
import com.jme3.math.ColorRGBA
import com.simsilica.lemur.Container
import com.simsilica.lemur.component.TbtQuadBackgroundComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

class TetrisNetworkLobbyState(private val tetrisClient: TetrisClient) : TetrisBaseState() {

    companion object {
        const val LOBBY_WINDOW = "lobby_window"
        val log: Logger = LoggerFactory.getLogger(javaClass)
    }

    override fun onEnable() {
        getOrCreateWindow(LOBBY_WINDOW, msgs.gameLobby)

        updateLobbyWindow()

        tetrisClient.onLobbyUpdate { game ->
            updateLobbyWindow()
        }

        tetrisClient.onStandingsUpdate { standings ->
            updateStandings(standings)
        }

        updateContentDescription(msgs.gameLobby)
    }

    private fun updateLobbyWindow() {
        // Queued onto the application thread so that calls made from client callbacks do not touch
        // the scene directly.
        application.enqueue {
            updateLobbyWindowThread()
        }
    }

    private fun updateLobbyWindowThread() {
        val lobbyWindow = win(LOBBY_WINDOW)
        lobbyWindow.clearChildren()

        addWindowTitle(lobbyWindow, msgs.gameLobby)

        val currentGame = tetrisClient.currentLobbyGame()
        log.info("updateLobbyWindow, currentGame: $currentGame")

        // Duplicates are only logged, and the lobby is still drawn as received.
        val duplicatePlayers = checkForDuplicatePlayers(currentGame)
        if (duplicatePlayers.isNotEmpty()) {
            log.error("Duplicate players found in lobby: $duplicatePlayers")
        }

        if (currentGame != null) {
            addLabel(lobbyWindow, "${msgs.gameName}: ${currentGame.name}")
            // Parameters are strings, and a missing or non-numeric value falls back to the
            // default, so a level of "x" gives AppConstants.DEFAULT_LEVEL.
            val startLevel = (currentGame.parameters[AppConstants.PAR_STARTING_LEVEL] as String?)?.toIntOrNull() ?: AppConstants.DEFAULT_LEVEL
            val gameDuration = (currentGame.parameters[AppConstants.PAR_GAME_DURATION_MIN] as String?)?.toIntOrNull() ?: AppConstants.DEFAULT_DURATION_MIN
            val advancedFigures = (currentGame.parameters[AppConstants.PAR_USE_NOT_STANDARD_FIGURES] as String?)?.toBoolean() ?: AppConstants.DEFAULT_NON_STANDARD_FIGURES
            val nextFiguresCount = (currentGame.parameters[AppConstants.PAR_NEXT_FIGURE_COUNT] as String?)?.toIntOrNull() ?: AppConstants.DEFAULT_NEXT_FIGURES_COUNT

            addLabel(lobbyWindow, 
                "${msgs.level}: ${startLevel}, ${msgs.gameDuration}: ${gameDuration} ${msgs.minutes}, ${msgs.nextFigures}: ${nextFiguresCount}" +
                        ", ${msgs.advancedFigures}".takeIf { advancedFigures }.orEmpty()
            )
            addLabel(lobbyWindow, "${msgs.players}: ${currentGame.players.size}/${currentGame.maxPlayers}")

            val playersContainer = lobbyWindow.addChild(Container())
            playersContainer.insets = insets(0f)
            addLabel(playersContainer, msgs.playersInGame)
            // Names are looked up asynchronously, so labels are appended in the order their
            // replies are handled, which may differ from the order of players.
            currentGame.players.forEach { playerId ->
                tetrisClient.getPlayerNameById(playerId) { name ->
                    log.info("new name {} has come", name)
                    application.enqueue {
                        // The lobby master is marked with a star
                        val nameLabel = if (playerId == currentGame.master) "\u2605 $name" else name
                        val label = addLabel(playersContainer, nameLabel)
                        val playerColorById = tetrisClient.getPlayerColorById(playerId)
                        label.color = PlayerColorService.getColorByName(playerColorById)
                    }
                }
            }

            val authLogin = localStore[AuthCommonClient.AUTH_LOGIN] as? String
            // The stored login is null when it is missing or not a String, and the start controls
            // appear only when the login equals the lobby master.
            val currentPlayerIsMaster = currentGame.master == authLogin
            if (currentPlayerIsMaster) {
                val startGameButton = addButton(lobbyWindow, msgs.startGame) {
                    startLobbyGame(currentGame.id)
                }
                // At least two players are needed. With 1/4 the button is disabled, darkened and
                // followed by a red hint, and with 2/4 it is enabled in the default color.
                val canStart = currentGame.players.size >= 2
                startGameButton.isEnabled = canStart
                val startGameButtonBackground =
                    startGameButton.background as TbtQuadBackgroundComponent
                if (canStart) {
                    startGameButtonBackground.color = TetrisGuiConstants.BUTTON_COLOR_DEFAULT
                } else {
                    startGameButtonBackground.color = TetrisGuiConstants.UI_COLOR_GRAY_DARK
                }
                if (!canStart) {
                    addLabel(lobbyWindow, msgs.needMorePlayers).color = ColorRGBA.Red
                }
            }
        }

        // Added even when there is no current lobby, so the screen can always be left.
        addButton(lobbyWindow, msgs.leaveLobby) {
            leaveLobby()
        }
        center(lobbyWindow)
    }

    /**
     * Counts each player id and reports the ids seen more than once, so players a, b, a give "a
     * (2x)", and a null lobby gives an empty list.
     */
    private fun checkForDuplicatePlayers(game: GameLobby?): List<String> {
        val duplicates = mutableListOf<String>()
        if (game != null) {
            val playerCounts = mutableMapOf<String, Int>()
            game.players.forEach { playerId ->
                playerCounts[playerId] = playerCounts.getOrDefault(playerId, 0) + 1
            }
            playerCounts.forEach { (playerId, count) ->
                if (count > 1) {
                    duplicates.add("$playerId (${count}x)")
                }
            }
        }
        return duplicates
    }

    private fun leaveLobby() {
        val game = tetrisClient.currentLobbyGame()
        log.info("leaveLobby, game: $game")
        // With no lobby there is nothing to leave on the server, so the screen switches at once.
        if (game == null) {
            switchStateFromLast(TetrisNetworkState())
            return
        }
        // The switch is queued before the request, so the screen changes whatever the server
        // answers, and the result is only logged.
        application.enqueue {
            switchStateFromLast(TetrisNetworkState())
        }
        // Only exceptions thrown while sending the request are caught here, and a failure reported
        // through the callback is just logged.
        try {
            tetrisClient.leaveLobby(game.id) { success ->
                log.info("leaveLobby result: $success")
                if (success) {
                    log.info("successfully leave the lobby")
                } else {
                    log.error("failed to leave lobby")
                }
            }
        } catch (e: Exception) {
            log.error("failed to leave lobby", e)
        }
    }

    private fun startLobbyGame(gameId: UUID) {
        // Only sends the request, and this screen does not switch state itself.
        tetrisClient.startGame(gameId)
    }

    private fun updateStandings(standings: Map<String, Int>) {
        // Standings are only logged on this screen.
        log.info("Standings updated: $standings")
    }

    override fun cleanup(app: Application) {
        super.cleanup(app)
    }
}
