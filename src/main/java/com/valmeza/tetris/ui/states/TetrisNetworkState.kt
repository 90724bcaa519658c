/*
 * Drives the network-game entry screen. On enable it builds three hidden windows, shows the
 * connecting one, and starts a thread that registers client callbacks and then connects on a
 * second thread. Every UI change made from those threads goes through application.enqueue so it
 * runs on the application thread. A true connect result shows the main window and stores the lobby
 * client, while a false result or an exception shows the error window. The create and join buttons
 * and both client callbacks leave this state through switchStateFromLast.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.games.lobby.LobbyClient
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.common.TetrisGameSettings
import com.jme3.app.Application
import com.simsilica.lemur.Label
import java.util.UUID
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisNetworkState : TetrisBaseState() {
    /**
     * Assigned in createMainWindow, which onEnable calls before starting the network thread, so
     * the enqueued status updates always find it set.
     */
    private lateinit var statusLabel: Label
    /**
     * Assigned on the background thread; the join button that reads it is only visible after
     * MAIN_WINDOW is shown, which happens after this assignment.
     */
    private lateinit var tetrisClient: TetrisClient
    /**
     * Stays null unless connect returns true.
     */
    private var lobbyClient: LobbyClient? = null

    private fun createMainWindow() {
        val c = createHiddenWindow(MAIN_WINDOW, msgs.networkGame)
        statusLabel = addLabel(c, msgs.initializing)
        addButton(c, msgs.createGame) { showCreateLobbyWindow() }
        addButton(c, msgs.joinGame) { showJoinLobbyWindow() }
        setButtonGray(addButton(c, msgs.mainMenu) { onMainMenu() })
        center(c)
        updateContentDescription(msgs.networkGame)
    }

    private fun createConnectingWindow() {
        val c = createHiddenWindow(CONNECTING_WINDOW, "Connecting")
        addLabel(c, "Try to connect to game server. Please wait.")
    }

    private fun createConnectionErrorWindow() {
        val c = createHiddenWindow(CONNECTION_ERROR_WINDOW, "Error")
        addLabel(c, "Server is not accessible")
        setButtonGray(addButton(c, msgs.mainMenu) { onMainMenu() })
    }

    override fun onEnable() {
        createConnectingWindow()
        createConnectionErrorWindow()
        createMainWindow()

        // All three windows are created above, before any show or showOnly call names them.
        show(CONNECTING_WINDOW, true)
        Thread { initializeNetwork() }.start()
    }

    // Connects on a background thread; UI changes are enqueued on the application thread.
    private fun initializeNetwork() {
        application.enqueue { statusLabel.text = msgs.connectingToServer }
        tetrisClient = tetris.tetrisClient
        // Both callbacks are registered before the connect thread starts, and each one enqueues
        // its state switch instead of switching on the calling thread.
        tetrisClient.onJoinedOrCreated { game ->
            application.enqueue {
                switchStateFromLast(TetrisNetworkLobbyState(tetrisClient))
            }
        }
        tetrisClient.onGameStartCallback { gameSettings, gameId -> application.enqueue { startGame(gameSettings, gameId) } }
        Thread {
            try {
                // Blocks on this inner thread, so the application thread keeps running while the
                // connecting window is shown.
                val connect = tetrisClient.connect()
                application.enqueue {
                    if (connect) {
                        statusLabel.text = msgs.connectedToServer
                        lobbyClient = tetrisClient.getLobbyClient()
                        showOnly(MAIN_WINDOW)
                    } else {
                        statusLabel.text = msgs.failedToConnectToServer
                        showOnly(CONNECTION_ERROR_WINDOW)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                log.error("network connection error: ", e)
                application.enqueue {
                    statusLabel.text = String.format(msgs.connectionError, e.message)
                    showOnly(CONNECTION_ERROR_WINDOW)
                }
            }
        }.start()
    }

    private fun showCreateLobbyWindow() {
        log.info("showCreateLobbyWindow")
        switchStateFromLast(TetrisNetworkCreateGameState())
    }

    private fun showJoinLobbyWindow() {
        log.info("showJoinLobbyWindow")
        switchStateFromLast(TetrisNetworkLobbyListState(tetrisClient))
    }

    private fun startGame(gameSettings: TetrisGameSettings, gameId: UUID) {
        TetrisNetworkLobbyState.log.info("game started ($gameId)")
        switchStateFromLast(TetrisNetworkGameState(gameSettings, tetrisClient, gameId))
    }

    override fun cleanup(app: Application) {
        super.cleanup(app)
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(javaClass)

        /**
         * These keys are passed to createHiddenWindow and later to show and showOnly to pick a
         * window.
         */
        const val MAIN_WINDOW = "network_game_window"
        const val CONNECTING_WINDOW = "connecting_window"
        const val CONNECTION_ERROR_WINDOW = "connection_error_window"
    }
}
