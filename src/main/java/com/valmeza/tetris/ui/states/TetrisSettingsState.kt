/*
 * Builds the game's settings menu: it loads seven stored preferences into private fields, lets
 * option buttons change those fields, and writes them back to the local store on save. onEnable
 * calls loadSettings before building any block, so each option button's current-value lambda reads
 * the stored value. Choices stay only in the fields until onSaveSettings puts all seven keys,
 * calls save, switches the language if it changed, and returns to the main menu. The main menu
 * button writes nothing to the store. The floating figures choice is also pushed to the floating
 * figures state at once, and the control set entry opens its own state instead of cycling through
 * values.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.ui.controls.ControlSet
import com.simsilica.lemur.ActionButton
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The game reads these keys elsewhere, so renaming one orphans values that are already stored. The
 * control set key is ControlSet.SETTINGS_CONTROL_SET_KEY.
 */
class TetrisSettingsState : TetrisBaseState() {
    /**
     * Each key names one slot in tetris.localStore, and the values are stored as String, Int or
     * Boolean to match the casts in loadSettings.
     */
    companion object {
        val log: Logger = LoggerFactory.getLogger(javaClass)
        const val SETTINGS_LANGUAGE_KEY = "tetris_language"
        const val SETTINGS_DEFAULT_LEVEL_KEY = "tetris_default_level"
        const val SETTINGS_DEFAULT_DURATION_KEY = "tetris_default_duration"
        const val SETTINGS_DEFAULT_ADVANCED_FIGURES_KEY = "tetris_default_advanced_figures"
        const val SETTINGS_NEXT_FIGURES_COUNT_KEY = "tetris_next_figures_count"
        /**
         * Serves both as the initial field value and as the fallback when nothing is stored, and
         * it falls inside the 1..5 range the picker offers.
         */
        const val DEFAULT_NEXT_FIGURES_COUNT = 3
        const val SETTINGS_FLOATING_FIGURES_KEY = "tetris_floating_figures"

        // Available languages in the game
        val LANGUAGES = listOf("en", "ru", "es", "de", "fr", "ko", "ja", "zh")
    }
    /**
     * These start values apply only until loadSettings runs in onEnable, which replaces every one
     * of them.
     */
    private var selectedLanguage = "en"
    private var selectedStartingLevel = 0
    private var selectedGameDuration = TetrisNewGameState.GAME_DURATIONS[0]
    private var useNonStandardFigures = false
    private var selectedNextFiguresCount = DEFAULT_NEXT_FIGURES_COUNT
    private var floatingFiguresEnabled = true
    private var selectedControlSet = ControlSet.DEFAULT_CONTROL_SET

    /**
     * The order matters here: the settings must be loaded before createSettingsWindow, because
     * each block reads its field when it is built.
     */
    override fun onEnable() {
        // Load settings
        loadSettings()

        // Create the main menu panel
        val panel = getOrCreateWindow(MAIN_WINDOW, tetris.msgs.settings)

        // Create the settings window
        createSettingsWindow()

        // Add save button
        setButtonBlue(addButton(panel, tetris.msgs.saveSettings) { onSaveSettings() })

        // Add back button
        setButtonGray(addButton(panel, tetris.msgs.mainMenu) { onMainMenu() })

        // Center the panel on the screen
        center(panel)
        // Builds one newline-separated text that lists the menu title and its entry labels in
        // display order.
        updateContentDescription("${tetris.msgs.settings}\n ${tetris.msgs.language} (click to show/hide options)\n ${tetris.msgs.startLevel} (click to show/hide options)\n ${tetris.msgs.gameDuration} (click to show/hide options)\n ${tetris.msgs.nonStandardFigures} (click to show/hide options)\n ${tetris.msgs.floatingFigures} (click to show/hide options)\n ${tetris.msgs.saveSettings}\n ${tetris.msgs.mainMenu}")
    }

    /**
     * Each read uses a safe cast followed by a fallback, so a missing key or a value of another
     * type gives the default instead of throwing. For example, a level stored as the String "3"
     * fails the Int cast and yields 0. The language falls back to the current app language, not to
     * "en".
     */
    private fun loadSettings() {
        // Load language settings
        selectedLanguage = tetris.localStore.get(SETTINGS_LANGUAGE_KEY) as? String ?: tetris.appLang

        // Load starting level settings
        selectedStartingLevel = tetris.localStore.get(SETTINGS_DEFAULT_LEVEL_KEY) as? Int ?: 0

        // Load game duration settings
        selectedGameDuration = tetris.localStore.get(SETTINGS_DEFAULT_DURATION_KEY) as? Int ?: TetrisNewGameState.GAME_DURATIONS[0]

        // Load non-standard figures settings
        useNonStandardFigures = tetris.localStore.get(SETTINGS_DEFAULT_ADVANCED_FIGURES_KEY) as? Boolean ?: false
        selectedNextFiguresCount = tetris.localStore.get(SETTINGS_NEXT_FIGURES_COUNT_KEY) as? Int ?: DEFAULT_NEXT_FIGURES_COUNT
        floatingFiguresEnabled = tetris.localStore.get(SETTINGS_FLOATING_FIGURES_KEY) as? Boolean ?: true
        
        // Load control set settings
        val controlSetValue = tetris.localStore.get(ControlSet.SETTINGS_CONTROL_SET_KEY) as? Int
        // The control set is stored as an enum ordinal, and platformControlSet is used only when
        // no Int is stored under the key.
        selectedControlSet = if (controlSetValue != null) ControlSet.fromOrdinal(controlSetValue) else platformControlSet
    }

    /**
     * Fetches the settings window, adds every option block to the menu, and then detaches the
     * window's panel from its parent node.
     */
    private fun createSettingsWindow() {
        // Create content panel
        val panel =
            getOrCreateWindow(SETTINGS_WINDOW, tetris.msgs.settings)

        // Add language selection
        addLanguageBlock()

        // Add starting level selection
        addStartingLevelBlock()

        // Add game duration selection
        addGameDurationBlock()

        // Add a non-standard figures toggle
        addNonStandardFiguresBlock()

        // Add next figures count selection
        addNextFiguresCountBlock()

        // Add floating figures toggle
        addFloatingFiguresBlock()

        // Add control set selection
        addControlSetBlock()

        // Detach from the current parent node
        panel.removeFromParent()
    }

    /**
     * Shows the language as its name from the message map, so "ko" is displayed by its mapped
     * name, or as the raw code "ko" if the map has no entry.
     */
    fun updateLanguageButton(
        button: ActionButton,
        lang: String
    ) {
        val langName = tetris.msgs.map[lang] ?: lang
        // nonStandardFiguresFormat is used as the shared label-and-value format by most of the
        // button updaters in this class.
        val text =
            String.format(tetris.msgs.nonStandardFiguresFormat, tetris.msgs.language, langName)
        button.text = text
    }

    private fun addLanguageBlock() {
        val msgs: Messages = tetris.msgs
        // The trailing lambda returns the field itself, so the button always reads the latest
        // selection rather than a copy taken at build time.
        addOptionButton(
            msgs.language,
            msgs.language,
            createListOptions(LANGUAGES, { lang -> tetris.msgs.map[lang] ?: lang }, { lang -> selectedLanguage = lang }),
            this::updateLanguageButton
            ) { selectedLanguage }
    }

    fun updateStartingLevelButton(
        button: ActionButton,
        selectedStartingLevel: Int
    ) {
        val text =
            String.format(tetris.msgs.nonStandardFiguresFormat, tetris.msgs.startLevel, selectedStartingLevel.toString())
        button.text = text
    }

    private fun addStartingLevelBlock() {
        val msgs: Messages = tetris.msgs
        // Offers levels 0 through 5, and each level is labelled through levelFormat with the level
        // word and the number.
        addOptionButton(
            msgs.startLevel,
            msgs.startLevel,
            createNumericOptions(
                (0..5),
                { i -> String.format(msgs.levelFormat, msgs.level, i) },
                { level -> selectedStartingLevel = level }
            ),
            this::updateStartingLevelButton
        ) { selectedStartingLevel }
    }

    fun updateGameDurationButton(
        button: ActionButton,
        selectedGameDuration: Int
    ) {
        val text =
            String.format(tetris.msgs.gameDurationFormat, tetris.msgs.gameDuration, selectedGameDuration, tetris.msgs.minutes)
        button.text = text
    }

    private fun addGameDurationBlock() {
        val msgs: Messages = tetris.msgs
        // Offers the durations from TetrisNewGameState.GAME_DURATIONS, so a value of 10 is listed
        // as "10" followed by the minutes text.
        addOptionButton(
            msgs.gameDuration,
            msgs.gameDuration,
            createListOptions(
                TetrisNewGameState.GAME_DURATIONS,
                { i -> "$i ${msgs.minutes}" },
                { duration -> selectedGameDuration = duration }
            ),
            this::updateGameDurationButton
            ) { selectedGameDuration }
    }

    fun updateNonStandardFiguresButton(
        button: ActionButton,
        useNonStandardFigures: Boolean
    ) {
        val status = if (useNonStandardFigures) tetris.msgs.on else tetris.msgs.off
        val text =
            String.format(
                tetris.msgs.nonStandardFiguresFormat,
                tetris.msgs.nonStandardFigures,
                status
            )
        button.text = text
    }

    private fun addNonStandardFiguresBlock() {
        val msgs: Messages = tetris.msgs
        // The options come as a boolean pair, and choosing one only sets the field, which takes
        // effect after a save.
        addOptionButton(
            msgs.nonStandardFigures,
            msgs.nonStandardFigures,
            createBooleanOptions { value -> useNonStandardFigures = value },
            this::updateNonStandardFiguresButton
            ) { useNonStandardFigures }
    }

    fun updateNextFiguresCountButton(
        button: ActionButton,
        count: Int
    ) {
        val text =
            String.format(
                tetris.msgs.nonStandardFiguresFormat,
                tetris.msgs.nextFiguresCount,
                count.toString()
            )
        button.text = text
    }

    private fun addNextFiguresCountBlock() {
        val msgs: Messages = tetris.msgs
        // Offers counts 1 through 5, and each is labelled as the count name, a colon and the
        // number, for example ": 3" after the name.
        addOptionButton(
            msgs.nextFiguresCount,
            msgs.nextFiguresCount,
            createNumericOptions(
                (1..5),
                { i -> "${msgs.nextFiguresCount}: $i" },
                { count -> selectedNextFiguresCount = count }
            ),
            this::updateNextFiguresCountButton
            ) { selectedNextFiguresCount }
    }

    fun updateFloatingFiguresButton(
        button: ActionButton,
        enabled: Boolean
    ) {
        val status = if (enabled) tetris.msgs.on else tetris.msgs.off
        val text =
            String.format(
                tetris.msgs.nonStandardFiguresFormat,
                tetris.msgs.floatingFigures,
                status
            )
        button.text = text
    }

    private fun addFloatingFiguresBlock() {
        // Unlike the other options, this one changes the running display right away, although the
        // value is still stored only when the settings are saved.
        addOptionButton(
            tetris.msgs.floatingFigures,
            tetris.msgs.floatingFigures,
            createBooleanOptions { enabled ->
                            floatingFiguresEnabled = enabled

                            // Apply the setting immediately if the floating figures state is attached
                            val figuresState =
                                stateManager.getState(TetrisFloatingFiguresState::class.java)
                            // getState returns null when no floating figures state is attached,
                            // and in that case only the field changes.
                            if (figuresState != null) {
                                // Always set the floating mode to the selected value
                                if (figuresState.areFloatingFiguresEnabled() != enabled) {
                                    // Only a toggle is available, so it is called just when the
                                    // current mode differs; this makes choosing the same value
                                    // twice harmless.
                                    figuresState.toggleFloatingFigures()
                                }
                            }
            },
            this::updateFloatingFiguresButton
            ) { floatingFiguresEnabled }
    }
    
    private fun getLocalizedControlSetName(controlSet: ControlSet): String {
        // The when has no else branch, so adding a ControlSet constant without a message here
        // stops compilation.
        return when (controlSet) {
            ControlSet.NONE -> tetris.msgs.controlSetNone
            ControlSet.STANDARD -> tetris.msgs.controlSetStandard
            ControlSet.ROTATED_SWAP -> tetris.msgs.controlSetRotatedSwap
            ControlSet.VERTICAL_COMPACT -> tetris.msgs.controlSetVerticalCompact
            ControlSet.VERTICAL_COMPACT_2 -> tetris.msgs.controlSetVerticalCompact2
        }
    }
    
    private fun updateControlSetButton(
        button: ActionButton,
        controlSet: ControlSet
    ) {
        val text =
            String.format(
                tetris.msgs.nonStandardFiguresFormat,
                tetris.msgs.controlSet,
                getLocalizedControlSetName(controlSet)
            )
        button.text = text
    }
        
    private fun addControlSetBlock() {
        // This button goes on the main window rather than in the settings window, and its label is
        // set once from selectedControlSet, so it changes only when this state is enabled again.
        updateControlSetButton(
            addButton(
                win(MAIN_WINDOW),
                tetris.msgs.controlSet
            ) { openControlSetMenu() },
            selectedControlSet
        )
    }
        
    private fun openControlSetMenu() {
        // The control set is edited in its own state, and any choice made there reaches this state
        // only through the stored key read by loadSettings.
        switchState(TetrisControlSetState())
    }

    fun onSaveSettings() {
        // Save all settings
        tetris.localStore.put(SETTINGS_LANGUAGE_KEY, selectedLanguage)
        tetris.localStore.put(SETTINGS_DEFAULT_LEVEL_KEY, selectedStartingLevel)
        tetris.localStore.put(SETTINGS_DEFAULT_DURATION_KEY, selectedGameDuration)
        tetris.localStore.put(SETTINGS_DEFAULT_ADVANCED_FIGURES_KEY, useNonStandardFigures)
        tetris.localStore.put(SETTINGS_NEXT_FIGURES_COUNT_KEY, selectedNextFiguresCount)
        tetris.localStore.put(SETTINGS_FLOATING_FIGURES_KEY, floatingFiguresEnabled)
        // Storing the ordinal means that reordering the ControlSet constants changes which set a
        // saved number stands for.
        tetris.localStore.put(ControlSet.SETTINGS_CONTROL_SET_KEY, selectedControlSet.ordinal)
        // save is called once, after all seven puts, so the values are persisted together.
        tetris.localStore.save()

        // Apply language change if needed
        if (selectedLanguage != tetris.appLang) {
            // The language is applied only after it has been persisted, and only when it differs
            // from the active one, so saving with no change does not reload the language.
            tetris.setLang(selectedLanguage)
        }

        // Go back to main menu
        onMainMenu()
    }
}
