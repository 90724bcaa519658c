package com.valmeza.tetris.ui.states

import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.messages.PlayerStanding
import com.jme3.math.ColorRGBA
import com.simsilica.lemur.Container
import com.simsilica.lemur.Label
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Game over state for network multiplayer games.
 * Shows the winner and the final standings.
 */
class TetrisNetworkGameOverState(
    private val gameSettings: TetrisGameSettings,
    private val currentScore: Long,
    private val finalStandings: List<PlayerStanding>,
    private val currentPlayerId: String,
    private val tetrisClient: TetrisClient // For resolving player names
) : TetrisBaseState() {

    companion object {
        val log: Logger = LoggerFactory.getLogger(javaClass)

        const val MAIN_WINDOW = "main_window"
        const val STANDINGS_WINDOW = "standings_window"
    }

    override fun onEnable() {
        val mainWindow = getOrCreateWindow(MAIN_WINDOW, msgs.networkGameOver)

        // Display final standings instead of simple score
        displayFinalStandings(mainWindow)

        // Add spacing before buttons
        val separator = mainWindow.addChild(Container())
        separator.insets = insets(0f)

        // Navigation buttons
        addButton(mainWindow, msgs.createGame) {
            onCreateGame()
        }
        addButton(mainWindow, msgs.joinGame) {
            onJoinGame()
        }
        setButtonGray(addButton(mainWindow, msgs.mainMenu) {
            onMainMenu()
        })

        center(mainWindow)

        // The content description lists only the title and the three buttons, not the standings.
        updateContentDescription(
            msgs.networkGameOver + "\n " + msgs.createGame + "\n " + msgs.joinGame + "\n " + msgs.mainMenu
        )
    }

    /**
     * Display final standings with winner highlighting and player name resolution.
     */
    private fun displayFinalStandings(mainWindow: Container) {
        // Any failure while building the standings is only logged, so the navigation buttons below
        // are still added.
        try {
            addLabel(mainWindow, msgs.finalStandings)

            // Sort standings by position to ensure correct order
            val sortedStandings = finalStandings.sortedBy { it.position }

            // Add winner congratulations if current player won
            if (sortedStandings.firstOrNull()?.playerId == currentPlayerId) {
                // An empty standings list shows no congratulation, and the winner is whoever sorts
                // first by position.
                addCongratulationLabel(mainWindow, "★ ${msgs.congratulationsWinner} ★")
            }

            // Rank numbers come from the sorted index, not from position, so tied positions still
            // get distinct numbers 1, 2, 3.
            sortedStandings.forEachIndexed { index, standing ->
                val isCurrentPlayer = standing.playerId == currentPlayerId

                // Resolve player name
                tetrisClient.getPlayerNameById(standing.playerId) { playerName ->
                    val labelText = "${index + 1}. $playerName: ${standing.score}"
                    // Each label is added inside the name callback, so its place in the window
                    // depends on when that callback runs.
                    val label = addLabel(mainWindow, if (index == 0) "🏆 $labelText" else labelText)

                    // Highlight current player
                    if (isCurrentPlayer) {
                        // Only the current player's row is green; all other rows keep the default
                        // color.
                        label.color = ColorRGBA.Green
                    }
                }
            }
        } catch (e: Exception) {
            log.error("Failed to display final standings", e)
        }
    }

    private fun onCreateGame() {
        switchState(TetrisNetworkCreateGameState())
    }

    private fun onJoinGame() {
        switchState(TetrisNetworkLobbyListState(tetrisClient))
    }
}
