/*
 * Builds the new-game screen, where the player picks the starting level, game duration,
 * non-standard figures and how many next figures are shown, and then starts the game. When the
 * state is enabled, currentSettings is filled from the constructor argument or from stored
 * defaults. The main window and a settings window of option buttons are then built. Each option
 * callback replaces currentSettings with a modified copy, and each title updater shows the chosen
 * value. onStart hands the final settings to a new TetrisGameState.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.common.TetrisGameSettings
import com.simsilica.lemur.ActionButton
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisNewGameState(private val gameSettings: TetrisGameSettings? = null) : TetrisBaseState() {

    companion object {

        val log: Logger = LoggerFactory.getLogger(javaClass)

        const val DEFAULT_LEVEL = 0
        const val DEFAULT_NEXT_FIGURES_COUNT = 3
        const val DEFAULT_NON_STANDARD_FIGURES = false
        const val DEFAULT_DURATION_INDEX = 0

        /**
         * Durations are in minutes; DEFAULT_DURATION_INDEX 0 selects 5 as the fallback duration.
         */
        val GAME_DURATIONS = listOf(5, 10, 15)
    }

    /**
     * Reassigned by initSettings on every onEnable, so re-entering this screen resets any options
     * picked earlier to the constructor or stored values.
     */
    private lateinit var currentSettings: TetrisGameSettings

    // Without explicit settings, the stored defaults are used
    private fun initSettings() {
        // Explicit settings are used unchanged. Otherwise each stored value is read with a safe
        // cast, so a missing or wrongly typed entry falls back to its default. For example, with
        // no stored duration the game lasts GAME_DURATIONS[0] = 5 minutes. This branch always uses
        // the new scoring system.
        currentSettings = this.gameSettings ?: run {
            val level = tetris.localStore[TetrisSettingsState.SETTINGS_DEFAULT_LEVEL_KEY] as? Int
            val duration = tetris.localStore[TetrisSettingsState.SETTINGS_DEFAULT_DURATION_KEY] as? Int
            val nonStandard = tetris.localStore[TetrisSettingsState.SETTINGS_DEFAULT_ADVANCED_FIGURES_KEY] as? Boolean
            val nextFiguresCount = tetris.localStore[TetrisSettingsState.SETTINGS_NEXT_FIGURES_COUNT_KEY] as? Int
            TetrisGameSettings(
                    startingLevel = level ?: DEFAULT_LEVEL,
                    gameDurationMinutes = duration ?: GAME_DURATIONS[DEFAULT_DURATION_INDEX],
                    useNonStandardFigures = nonStandard ?: DEFAULT_NON_STANDARD_FIGURES,
                    nextFiguresCount = nextFiguresCount ?: DEFAULT_NEXT_FIGURES_COUNT,
                    scoringSystem = AppConstants.SCORING_SYSTEM_NEW
            )
        }
    }

    fun onStart() {
        log.info("start game with settings - level: ${currentSettings.startingLevel}, duration: ${currentSettings.gameDurationMinutes} minutes, non-standard figures: ${currentSettings.useNonStandardFigures}, scoring system: ${currentSettings.scoringSystem}")
        // The next state receives the current settings object, which includes every option change
        // made through the buttons.
        switchState(TetrisGameState(currentSettings))
        onDisable()
    }

    private fun updateNonStandardFiguresButton(button: ActionButton, useNonStandardFigures: Boolean) {
        val on = if (useNonStandardFigures) tetris.msgs.on else tetris.msgs.off
        button.text = tetris.msgs.nonStandardFiguresFormat.format(tetris.msgs.nonStandardFigures, on)
    }

    private fun updateStartingLevelButton(button: ActionButton, startingLevel: Int) {
        button.text = tetris.msgs.nonStandardFiguresFormat.format(tetris.msgs.startLevel, startingLevel.toString())
    }

    private fun updateGameDurationButton(button: ActionButton, gameDurationMinutes: Int) {
        button.text = tetris.msgs.gameDurationFormat.format(tetris.msgs.gameDuration, gameDurationMinutes, tetris.msgs.minutes)
        log.info("set new title: {}", button.text)
    }

    /**
     * IntRange(0, 5) is inclusive, so six levels 0 through 5 are offered. Choosing one stores a
     * copy of the settings with the new level, and currentValue reads it back lazily.
     */
    private fun addStartingLevelBlock() = with(tetris.msgs) {
        addOptionButton(
                buttonText = startLevel,
                winTitle = startLevel,
                options = createNumericOptions(IntRange(0, 5), { String.format(levelFormat, level, it) }, { currentSettings = currentSettings.copy(startingLevel = it) }),
                updateTitle = ::updateStartingLevelButton,
                currentValue = { currentSettings.startingLevel }
        )
    }

    private fun addGameDurationBlock() = with(tetris.msgs){
        addOptionButton(
                buttonText = gameDuration,
                winTitle = gameDuration,
                options = createListOptions(GAME_DURATIONS, { "$it $minutes" }, { currentSettings = currentSettings.copy(gameDurationMinutes = it) }),
                updateTitle = ::updateGameDurationButton,
                currentValue = { currentSettings.gameDurationMinutes }
        )
    }

    private fun addNonStandardFiguresBlock() = with(tetris.msgs){
        addOptionButton(
                buttonText = nonStandardFigures,
                winTitle = nonStandardFigures,
                options = createBooleanOptions({ currentSettings = currentSettings.copy(useNonStandardFigures = it) }),
                updateTitle = ::updateNonStandardFiguresButton,
                currentValue = { currentSettings.useNonStandardFigures }
        )
    }

    private fun updateNextFiguresCountButton(button: ActionButton, count: Int) {
        button.text = tetris.msgs.nonStandardFiguresFormat.format(tetris.msgs.nextFigures, count.toString())
    }

    /**
     * Offers 1 through 5 inclusive, so at least one next figure is always shown when picked from
     * this list.
     */
    private fun addNextFiguresCountBlock() = with(tetris.msgs){
        addOptionButton(
                buttonText = nextFigures,
                winTitle = nextFigures,
                options = createNumericOptions(IntRange(1, 5), { "$nextFigures: $it" }, { currentSettings = currentSettings.copy(nextFiguresCount = it) }),
                updateTitle = ::updateNextFiguresCountButton,
                currentValue = { currentSettings.nextFiguresCount }
        )
    }

    /**
     * The settings window is filled with all four option blocks and then removed from its parent,
     * so it is not on screen when the new-game menu first appears.
     */
    private fun createSettingsWindow() {
        val container = getOrCreateWindow(SETTINGS_WINDOW, tetris.msgs.settings)
        addStartingLevelBlock()
        addGameDurationBlock()
        addNonStandardFiguresBlock()
        addNextFiguresCountBlock()
        container.removeFromParent()
    }

    override fun onEnable() {
        // Any existing game state is detached first, so a finished or abandoned game is not left
        // attached when a new one is set up.
        detachState(TetrisGameState::class.java)
        // This must run before the windows and buttons are built, because the option lambdas and
        // onStart read the lateinit currentSettings.
        initSettings()
        val container = getOrCreateWindow(MAIN_WINDOW, tetris.msgs.newGame)
        createSettingsWindow()
        addButton(container, tetris.msgs.toStart, ::onStart)
        setButtonGray(addButton(container, msgs.mainMenu, ::onMainMenu))
        center(container)
        updateContentDescription(
                msgs.newGame + "\n " +
                        msgs.gameSettings + "\n " +
                        msgs.startLevel + " (click to show/hide options)\n " +
                        msgs.gameDuration + " (click to show/hide options)\n " +
                        msgs.nonStandardFigures + " (click to show/hide options)\n " +
                        msgs.toStart + "\n " +
                        msgs.mainMenu
        )
    }
}
