/*
 * Shows the lobbies a network client can join and keeps that list in step with the server. On
 * enable it draws a window, asks the client for the current lobbies and subscribes to lobby
 * creation and removal. Each of these paths replaces availableLobbies and then rebuilds the whole
 * window through updateLobbyListWindow. Joining switches to the lobby screen only once the client
 * reports the join, and cancel returns to the network menu.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.games.lobby.GameLobby
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.client.TetrisClient
import com.jme3.app.Application
import com.simsilica.lemur.ListBox
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

class TetrisNetworkLobbyListState(private val tetrisClient: TetrisClient) : TetrisBaseState() {

    /**
     * Assigned only when the list is non-empty, and the join button that reads it is created in
     * that same branch, so it is never read before assignment.
     */
    private lateinit var lobbiesListBox: ListBox<GameLobby>
    private var availableLobbies: List<GameLobby> = emptyList()

    companion object {
        const val LOBBY_LIST_WINDOW = "lobby_list_window"
        val log: Logger = LoggerFactory.getLogger(javaClass)
    }

    override fun onEnable() {
        val lobbyListWindow = getOrCreateWindow(LOBBY_LIST_WINDOW, msgs.joinGame)

        refreshLobbies()

        // This button stays only until a rebuild clears the window, and the rebuild adds its own
        // cancel button.
        val cancelButton = addButton(lobbyListWindow, msgs.cancel) {
            onCancel()
        }
        setButtonGray(cancelButton)

        center(lobbyListWindow)

        updateContentDescription(msgs.joinGame)

        tetrisClient.onCreateLobby {
            // The list and the scene are only changed on the application thread.
            application.enqueue {
                availableLobbies = (availableLobbies + it).toMutableList()
                updateLobbyListWindow()
                log.info("onCreateLobby, lobby: {}", it)
            }
        }

        tetrisClient.onRemoveLobby {
            application.enqueue {
                // Drops every entry with the removed lobby's id, and an unknown id leaves the list
                // unchanged.
                availableLobbies = availableLobbies.filter { existing -> existing.id != it.id }
                updateLobbyListWindow()
                log.info("onRemoveLobby, lobby: {}", it)
            }
        }
    }

    private fun refreshLobbies() {
        // Without a connection the shown list is kept as it is and nothing is requested.
        if (!tetrisClient.connected) {
            log.error("no connection")
            return
        }
        tetrisClient.getLobbies { lobbies ->
            log.info("refreshLobbies, lobbies: {}", lobbies)
            availableLobbies = lobbies
            updateLobbyListWindow()
        }
    }

    private fun updateLobbyListWindow() {
        val lobbyListWindow = win(LOBBY_LIST_WINDOW)
        // Rebuilt from scratch, so every control below is recreated on each change.
        lobbyListWindow.clearChildren()

        addWindowTitle(lobbyListWindow, msgs.joinGame)

        addButton(lobbyListWindow, msgs.refresh) {
            refreshLobbies()
        }

        if (availableLobbies.isEmpty()) {
            addLabel(lobbyListWindow, msgs.noLobbiesAvailable)
        } else {
            // Parameters are stored as strings, and a missing or unparsable level or duration
            // falls back to the default. For example, a lobby Duo with one of two players and
            // level "7" reads Duo (1/2), level 7, and advanced figures are named only when that
            // flag parses to true.
            lobbiesListBox = createListBox(
                lobbyListWindow,
                availableLobbies,
                5,
                0,
                { lobby ->
                    "${msgs.gameName}: ${lobby.name} (${lobby.players.size}/${lobby.maxPlayers})" +
                            "\n" + "${msgs.level}: ${(lobby.parameters[AppConstants.PAR_STARTING_LEVEL] as String?)?.toIntOrNull() ?: AppConstants.DEFAULT_LEVEL}, " +
                            "${msgs.gameDuration}: ${(lobby.parameters[AppConstants.PAR_GAME_DURATION_MIN] as String?)?.toIntOrNull() ?: AppConstants.DEFAULT_DURATION_MIN} ${msgs.minutes}" + ((lobby.parameters[AppConstants.PAR_USE_NOT_STANDARD_FIGURES] as String?)?.toBoolean() ?: AppConstants.DEFAULT_NON_STANDARD_FIGURES).let { if (it) ", ${msgs.advancedFigures}" else "" }
                },
                { listBox ->
                    selectLobby(listBox.selectedItem)
                }
            )

            addButton(lobbyListWindow, msgs.joinGame) {
                val selected = lobbiesListBox.selectedItem
                // Pressing join with no row selected does nothing.
                if (selected != null) {
                    joinLobby(selected.id)
                }
            }
        }

        setButtonGray(addButton(lobbyListWindow, msgs.cancel) {
            onCancel()
        })

        center(lobbyListWindow)
    }

    private fun selectLobby(lobby: GameLobby) {
    }

    private fun joinLobby(gameId: UUID) {
        // Registered before the request, as the create screen does, since this screen is also
        // reached from the network game-over screen
        tetrisClient.onJoinedOrCreated { switchStateFromLast(TetrisNetworkLobbyState(tetrisClient)) }
        tetrisClient.joinLobby(gameId)
    }

    private fun onCancel() {
        switchStateFromLast(TetrisNetworkState())
    }

    override fun cleanup(app: Application) {
        super.cleanup(app)
    }
}
