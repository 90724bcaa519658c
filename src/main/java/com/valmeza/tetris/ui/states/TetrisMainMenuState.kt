/*
 * Builds the start menu: one window with buttons for new game, network game, high scores,
 * settings, about and exit, plus a spoken-text summary of the same entries. Each button hands
 * control to a handler. The settings and network handlers shown here switch to a new state
 * instance.
 */
package com.valmeza.tetris.ui.states

import com.simsilica.lemur.Container
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Main menu state with game options and navigation. */
class TetrisMainMenuState : TetrisBaseState() {

    companion object {
        val log: Logger = LoggerFactory.getLogger(javaClass)
        const val START_WINDOW = "start_window"
    }

    private var lang: String? = null

    @Suppress("unused")
    fun onSettings() = switchState(TetrisSettingsState())

    @Suppress("unused")
    fun onNetworkGame() = switchState(TetrisNetworkState())

    override fun onEnable() {
        // Keeps the app language read at enable time in lang.
        lang = tetris.appLang

        val menuWindow = getOrCreateWindow(START_WINDOW, tetris.msgs.title)

        // Spacer container without insets
        val buttonsContainer = menuWindow.addChild(Container())
        buttonsContainer.insets = insets(0f)

        // Menu buttons
        addButton(menuWindow, tetris.msgs.newGame) { onNewGame() }
        addButton(menuWindow, tetris.msgs.networkGame) { onNetworkGame() }
        addButton(menuWindow, tetris.msgs.highScore) { onHighScores() }
        // The button is kept in a variable so it can be highlighted blue after the exit button is
        // added.
        val settingsButton = addButton(menuWindow, tetris.msgs.settings) { onSettings() }
        addButton(menuWindow, tetris.msgs.about) { onAbout() }
        setButtonGray(addButton(menuWindow, tetris.msgs.toExit) { onExit() })

        // Highlight the Settings button
        setButtonBlue(settingsButton)

        center(menuWindow)

        // Set content description for TTS
        val menuContent =
            "${tetris.msgs.title}\n " +
                "${tetris.msgs.newGame}\n " +
                "${tetris.msgs.networkGame}\n " +
                "${tetris.msgs.highScore}\n " +
                "${tetris.msgs.settings}\n " +
                "${tetris.msgs.about}\n " +
                tetris.msgs.toExit
        // The entries are joined by a newline and a space in the same order as the buttons, ending
        // with the exit label, so the spoken text follows the visual layout.
        updateContentDescription(menuContent)
    }
}
