/*
 * Shows a window where the player picks settings for a networked game and then asks the server to
 * create a lobby with them. When the state is enabled, the settings are loaded from the local
 * store. Four option buttons are added, and each one's selection callback replaces currentSettings
 * with a modified copy. After that come Create and Cancel buttons, and then the network client is
 * fetched. Creating a game first registers a callback that switches to the lobby state and then
 * sends the lobby request; it is skipped if the client was never obtained.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.common.TetrisGameSettings
import com.jme3.app.Application
import com.simsilica.lemur.ActionButton
import com.simsilica.lemur.Container
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisNetworkCreateGameState : TetrisBaseState() {

    companion object {
        const val CREATE_GAME_WINDOW = "create_game_window"

        val log: Logger = LoggerFactory.getLogger(TetrisNetworkCreateGameState.Companion::class.java)
    }
    
    /**
     * Every option callback and createGameLobby read or replace this value. It is only ever
     * swapped for a copy, never mutated in place.
     */
    private lateinit var currentSettings: TetrisGameSettings
    private lateinit var tetrisClient: TetrisClient
    
    override fun onEnable() {

        // This must run before the option blocks are built. Their onSelect and currentValue
        // lambdas read the lateinit currentSettings, and reading it before assignment would throw.
        initSettings()
        
        val createGameWindow = getOrCreateWindow(CREATE_GAME_WINDOW, msgs.createGame)

        addStartingLevelBlockNew(createGameWindow)
        addGameDurationBlockNew(createGameWindow)
        addNonStandardFiguresBlockNew(createGameWindow)
        addNextFiguresCountBlockNew(createGameWindow)

        addButton(createGameWindow, msgs.createGame) {
            log.info("Create chosen")
            // The lobby name and the limit of 4 players are fixed here. Only the settings chosen
            // in this window vary between games.
            createGameLobby("Tetris Game", 4)
        }

        val cancelBtn = addButton(createGameWindow, msgs.cancel) { onCancel() }
        setButtonGray(cancelBtn)

        center(createGameWindow)
        
        // This runs after the window is built, so the window still appears even if the client
        // lookup fails.
        initializeNetwork()

        updateContentDescription(msgs.createNetworkGame)

    }
    
    private fun initSettings() {
        // Each `as?` cast yields null when a key is missing or holds another type, and then the
        // fallback applies. For example, a level stored as the String "2" becomes 0, and a missing
        // figures count becomes 3. The scoring system is always the new one, whatever is stored.
        val defaultLevel = tetris.localStore.get(TetrisSettingsState.SETTINGS_DEFAULT_LEVEL_KEY) as? Int ?: 0
        val defaultDuration = tetris.localStore.get(TetrisSettingsState.SETTINGS_DEFAULT_DURATION_KEY) as? Int ?: TetrisNewGameState.GAME_DURATIONS[0]
        val useAdvanced = tetris.localStore.get(TetrisSettingsState.SETTINGS_DEFAULT_ADVANCED_FIGURES_KEY) as? Boolean ?: false
        val nextFiguresCount = tetris.localStore.get(TetrisSettingsState.SETTINGS_NEXT_FIGURES_COUNT_KEY) as? Int ?: 3
        
        currentSettings = TetrisGameSettings(
            defaultLevel,
            defaultDuration,
            useAdvanced,
            nextFiguresCount,
            AppConstants.SCORING_SYSTEM_NEW
        )
    }
    
    /**
     * On failure the error is only logged and tetrisClient stays unset; createGameLobby then
     * creates nothing.
     */
    private fun initializeNetwork() {
        try {
            tetrisClient = tetris.tetrisClient
        } catch (e: Exception) {
            val errorMessage = msgs.connectionError
            log.error(String.format(errorMessage, e.message), e)
        }
    }

    private fun addStartingLevelBlockNew(window: Container) {

        val msgs = tetris.msgs

        // The range 0..5 is inclusive, so the player sees six level choices.
        val startingLevels = createNumericOptions(
            range = 0..5,
            formatOption = { level -> String.format(msgs.levelFormat, msgs.level, level) },
            onSelect = { level ->
                currentSettings = currentSettings.copy(startingLevel = level)
            }
        )

        addOptionButton(
            buttonText = msgs.startLevel,
            winTitle = msgs.startLevel,
            options = startingLevels,
            updateTitle = this::updateStartingLevelButtonNew,
            window = window,
            currentValue = { currentSettings.startingLevel }
        )
    }

    fun updateStartingLevelButtonNew(button: ActionButton, value: Int) {
        // The label and value use the same format string as the non-standard figures button, with
        // the level passed as a string.
        val text = String.format(tetris.msgs.nonStandardFiguresFormat, tetris.msgs.startLevel, value.toString())
        button.setText(text)
    }

    private fun addGameDurationBlockNew(window: Container) {
        val msgs = tetris.msgs

        val gameDurations = createListOptions(
            values = TetrisNewGameState.GAME_DURATIONS,
            formatOption = { duration -> "$duration ${msgs.minutes}" },
            onSelect = { duration ->
                currentSettings = currentSettings.copy(gameDurationMinutes = duration)
            }
        )

        addOptionButton(
            buttonText = msgs.gameDuration,
            winTitle = msgs.gameDuration,
            options = gameDurations,
            updateTitle = this::updateGameDurationButtonNew,
            window = window,
            currentValue = { currentSettings.gameDurationMinutes }
        )
    }

    fun updateGameDurationButtonNew(button: ActionButton, duration: Int) {
        val gameDuration = tetris.msgs.gameDuration
        // With duration 5, gameDurationFormat receives the label, the integer 5 and the word for
        // minutes.
        val text = String.format(tetris.msgs.gameDurationFormat, gameDuration, duration, tetris.msgs.minutes)
        button.setText(text)
    }

    private fun addNonStandardFiguresBlockNew(window: Container) {
        val msgs = tetris.msgs

        // The selected flag is written straight into useNonStandardFigures.
        val onOffOptions = createBooleanOptions { isOn -> currentSettings = currentSettings.copy(useNonStandardFigures = isOn) }

        addOptionButton(
            buttonText = msgs.nonStandardFigures,
            winTitle = msgs.nonStandardFigures,
            options = onOffOptions,
            updateTitle = this::updateNonStandardFiguresButtonNew,
            window = window,
            currentValue = { currentSettings.useNonStandardFigures }
        )
    }

    fun updateNonStandardFiguresButtonNew(button: ActionButton, useNonStandardFigures: Boolean) {
        val msgs = tetris.msgs
        val value = if (useNonStandardFigures) msgs.on else msgs.off
        val format = msgs.nonStandardFiguresFormat
        val text = String.format(format, msgs.nonStandardFigures, value)
        button.setText(text)
    }


    fun updateNextFiguresCountButtonNew(button: ActionButton, count: Int) {
        val msgs = tetris.msgs
        val text = String.format(msgs.nonStandardFiguresFormat, msgs.nextFigures, count.toString())
        button.setText(text)
    }

    private fun addNextFiguresCountBlockNew(window: Container) {
        val msgs = tetris.msgs

        // Only counts 1 through 5 are offered. A stored default outside that range stays in
        // currentSettings until the player picks a value.
        val count = createNumericOptions(
            range = 1..5,
            formatOption = { count -> "${msgs.nextFigures}: $count" },
            onSelect = { count ->
                currentSettings = currentSettings.copy(nextFiguresCount = count) }
        )

        addOptionButton(
            buttonText = msgs.nextFigures,
            winTitle = msgs.nextFigures,
            options = count,
            updateTitle = this::updateNextFiguresCountButtonNew,
            window = window,
            currentValue = { currentSettings.nextFiguresCount }
        )
    }
    
    private fun createGameLobby(name: String, maxPlayers: Int) {
        log.info("try to create game: $name, $maxPlayers")
        // This guard covers the case where initializeNetwork failed. Touching the unset lateinit
        // client would otherwise throw.
        if (!::tetrisClient.isInitialized) {
            log.error("no network client, no game created")
            return
        }

        val startingLevel = currentSettings.startingLevel
        val gameDuration = currentSettings.gameDurationMinutes
        val useNonStandardFigures = currentSettings.useNonStandardFigures
        val nextFiguresCount = currentSettings.nextFiguresCount

        log.info("Creating game with settings - level: $startingLevel, duration: $gameDuration minutes, " +
                 "non-standard figures: $useNonStandardFigures, next figures count: $nextFiguresCount")

        // The callback is registered before createLobby sends the request, so it is in place when
        // the result arrives. The same client instance is handed to the lobby state.
        tetrisClient.onJoinedOrCreated { game ->
            log.info("createGameLobby result: $game")
            switchStateFromLast(TetrisNetworkLobbyState(tetrisClient))
        }

        tetrisClient.createLobby(
            name = name,
            maxPlayers = maxPlayers,
            startingLevel = startingLevel,
            gameDurationMinutes = gameDuration,
            useNonStandardFigures = useNonStandardFigures,
            nextFiguresCount = nextFiguresCount
        )
    }
    
    private fun onCancel() {
        // Cancelling sends nothing to the server. The chosen settings are dropped, and control
        // returns to the network menu state.
        switchStateFromLast(TetrisNetworkState())
    }
    
    override fun cleanup(app: Application) {
        super.cleanup(app)
    }
}
