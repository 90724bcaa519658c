/*
 * Boots the game as a jME SimpleApplication with a fixed set of app states. simpleInitApp runs in
 * a set order: it builds the material store, logs stored high scores, initializes Lemur and the
 * glass styles, and scales font sizes to the window. It then picks a language and font and finally
 * creates the TetrisClient. For languages other than zh, ko and ja, a west font is applied at
 * once. A helper thread, released through fontMonitor, then loads east3.fnt and enqueues its
 * assignment to the glass and glassText selectors. stop defers shutdown to the update thread after
 * a short delay, and destroy disconnects the client only if it was created.
 */
package com.valmeza.tetris.ui

import com.valmeza.common.store.LocalStore
import com.valmeza.jme3.lemur.styles.LemurGlassStyle
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.common.TetrisGuiConstants
import com.valmeza.tetris.common.TetrisUtils
import com.valmeza.tetris.highscore.JmeLocalStoreHighScoreStore
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.messages.MessagesService
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState
import com.valmeza.tetris.ui.states.TetrisMainMenuState
import com.valmeza.tetris.ui.states.TetrisNewGameState
import com.valmeza.tetris.ui.states.TetrisSettingsState
import com.valmeza.tetris.ui.styles.LemurGlassTextStyle
import com.jme3.app.BasicProfilerState
import com.jme3.app.DebugKeysAppState
import com.jme3.app.SimpleApplication
import com.jme3.app.StatsAppState
import com.jme3.app.state.ScreenshotAppState
import com.jme3.material.Material
import com.simsilica.lemur.GuiGlobals
import com.simsilica.lemur.OptionPanelState
import java.util.Date
import java.util.function.Consumer
import kotlin.math.min
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisUI(
    val openInBrowser: Consumer<String>,
    var contentDescription: Consumer<String>,
    val localStore: LocalStore,
    val appVersion: String,
) : SimpleApplication(
    StatsAppState(),
    DebugKeysAppState(),
    BasicProfilerState(false),
    OptionPanelState(),
    TetrisMainMenuState(),
    TetrisFloatingFiguresState(),
    ScreenshotAppState("", System.currentTimeMillis()),
) {
    /**
     * Assigned by setLang, so reading it before initLangAndFont runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var msgs: Messages
    /**
     * Assigned in initMaterialStore, the first step of simpleInitApp.
     */
    lateinit var materialStore: MaterialStore

    var topOffsetTop: Int = 0

    private val log: Logger = LoggerFactory.getLogger(TetrisUI::class.java)

    /**
     * setLang changes this only after the messages for the new language have loaded, so a failed
     * load leaves the previous value.
     */
    var appLang = "en"

    /**
     * Guards fontLoaderReleased. It is only waited on by the font loader thread and notified once
     * from simpleInitApp.
     */
    val fontMonitor = Object()
    private var fontLoaderReleased = false
    /**
     * Created at the end of simpleInitApp; destroy checks isInitialized because startup may not
     * reach that point.
     */
    lateinit var tetrisClient: TetrisClient

    /** Prints all high scores for standard and advanced modes for all game durations. */
    private fun printHighScores() {
        // Any exception is caught and logged so that a broken store does not abort simpleInitApp.
        try {
            val store = JmeLocalStoreHighScoreStore(localStore)
            // Print high scores for each game duration
            TetrisNewGameState.GAME_DURATIONS.forEach { duration ->
                    // Print standard high scores
                    val standardHighScores = store.loadHighScoresForConfiguration(duration, false)
                    log.info("Standard Figures High Scores - $duration minutes:")
                    if (standardHighScores.entries.isEmpty()) {
                        log.info("No standard high scores found for $duration minute games")
                    } else {
                        // Entries are logged in the order the store returns them, numbered from 1.
                        standardHighScores.entries.forEachIndexed { index, entry ->
                            log.info("${index + 1}. ${TetrisUtils.formatDate(Date(entry.timestamp))}: ${entry.score} (Level ${entry.startingLevel}, ${entry.gameDurationMinutes}min)")
                        }
                    }
                        
                    // Print advanced high scores
                    val advancedHighScores = store.loadHighScoresForConfiguration(duration, true)
                    log.info("Advanced Figures High Scores - $duration minutes:")
                    if (advancedHighScores.entries.isEmpty()) {
                        log.info("No advanced high scores found for $duration minute games")
                    } else {
                        advancedHighScores.entries.forEachIndexed { index, entry ->
                            log.info("${index + 1}. ${TetrisUtils.formatDate(Date(entry.timestamp))}: ${entry.score} (Level ${entry.startingLevel}, ${entry.gameDurationMinutes}min)")
                        }
                    }
                log.info("----------------------------------------")
            }
        } catch (e: Exception) {
            log.error("Failed to load high scores", e)
        }
    }

    private fun initMaterialStore() {
        // A single Unshaded material definition serves as the default for every colour the store
        // holds.
        val defaultMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        val colors = DefGlassSizes.getAllFigures()
        // NOT_SET is appended to the figure list so that cells without a figure also map to a
        // material.
        materialStore = MaterialStore(defaultMaterial, colors + FigureType.NOT_SET)
    }

    fun setLang(lang: String) {
        msgs = MessagesService().load(lang)
        appLang = lang
    }

    private fun initLangAndFont() {
        val nanoTimeStart = System.nanoTime()
        // A stored language is used only if it is a String; otherwise sysLang is used.
        val initialLang = localStore.get(TetrisSettingsState.SETTINGS_LANGUAGE_KEY) as? String ?: sysLang
        setLang(initialLang)
        log.info("initialLang/appLang: $initialLang")
        // zh, ko and ja load east3.fnt synchronously. Other languages get the small west font now
        // and east3.fnt later from the loader thread.
        val font = when (initialLang) {
            "zh", "ko", "ja" -> assetManager.loadFont("fonts/east/east3.fnt")
            else -> {
                // Load the full font in the background once the GUI is initialized
                Thread{
                    // The loader thread blocks here until simpleInitApp releases it, which happens
                    // only after the west font and glass styles have been applied. The flag keeps
                    // a notifyAll that comes before the wait from being lost.
                    synchronized (fontMonitor) { while (!fontLoaderReleased) fontMonitor.wait() }
                    val fullFont = assetManager.loadFont("fonts/east/east3.fnt")
                    log.info("loaded full font after " + (System.nanoTime() - nanoTimeStart) / 1e6 + "ms")
                    // The font is loaded off the update thread, but the style selectors are
                    // changed inside enqueue so the change happens on the update thread.
                    enqueue {
                        log.info("apply full font after " + (System.nanoTime() - nanoTimeStart) / 1e6 + "ms")
                        GuiGlobals.getInstance().styles.getSelector("glass").set("font", fullFont)
                        GuiGlobals.getInstance().styles.getSelector("glassText").set("font", fullFont)
                    }
                }.start()
                assetManager.loadFont("fonts/west/west.fnt")
            }
        }

        log.info("font : {}", font)
        GuiGlobals.getInstance().styles.getSelector("glass").set("font", font)
        GuiGlobals.getInstance().styles.getSelector("glassText").set("font", font)
    }

    override fun simpleInitApp() {
        val nanoTimeStart = System.nanoTime()
        log.info("Starting simpleInitApp() at " + System.currentTimeMillis())
        initMaterialStore()

        // init GUI & co
        setPauseOnLostFocus(false)

        setDisplayFps(false)
        setDisplayStatView(false)

        printHighScores()

        // Must run before GuiGlobals.getInstance and before the styles below are built.
        GuiGlobals.initialize(this)

        val globals = GuiGlobals.getInstance()

        log.info("height / fontsize: {}", settings.height / TetrisGuiConstants.FONT_BUTTON)
        log.info("width / fontsize: {}", settings.width / TetrisGuiConstants.FONT_BUTTON)
        // Sizes derive from window height, e.g. 720 px gives 720 / 24 = 30.
        TetrisGuiConstants.recalculateFontSizes(settings.height / 24f)
        log.info("after: width / fontsize: {}", settings.width / TetrisGuiConstants.FONT_BUTTON)
        
        // The smaller of the two limits wins: 1280x720 gives min(30, 64) = 30, while a narrow
        // 600x1000 gives min(41.7, 30) = 30.
        TetrisGuiConstants.FONT_INFO_LABEL = min(settings.height / 24f, settings.width / 20f)
        // Both style objects are created and discarded, ahead of setDefaultStyle and of the font
        // assignments in initLangAndFont.
        LemurGlassStyle()
        LemurGlassTextStyle(assetManager)

        // Selects our custom glass style as the default style
        globals.styles.setDefaultStyle("glass")
        // now init the language and the font
        initLangAndFont()
        // For zh, ko and ja no loader thread exists, so the flag and notifyAll have no effect.
        synchronized(fontMonitor) {
            fontLoaderReleased = true
            fontMonitor.notifyAll()
        }

        // Initialize TetrisClient
        tetrisClient = TetrisClient(localStore, this)
        log.info("TetrisClient initialized")

        val nanoTimeEnd = System.nanoTime()
        // Nanoseconds divided by 1e6 give fractional milliseconds.
        val executionTimeMs = (nanoTimeEnd - nanoTimeStart) / 1_000_000.0
        log.info("simpleInitApp() completed in $executionTimeMs ms")
    }

    /**
     * Returns at once. A helper thread waits 300 ms and then enqueues super.stop, so the real
     * shutdown runs later on the update thread.
     */
    override fun stop() {
        Thread {
            System.out.println("do stop")
            Thread.sleep(300)
            enqueue {
                log.info("stop()")
                super.stop()
            }
        }.start()
    }

    /**
     * super.destroy runs before the client is disconnected. Any exception from either step is
     * logged and printed, not rethrown.
     */
    override fun destroy() {
        try {
            log.info("destroy()")
            super.destroy()
            // Disconnect from TetrisClient if it was initialized
            if (::tetrisClient.isInitialized) {
                tetrisClient.disconnect()
                log.info("Disconnected TetrisClient")
            } else {
                log.info("TetrisClient is not enabled")
            }
        } catch (e: Exception) {
            log.error("onDestroy error", e)
            e.printStackTrace()
        }
    }
    /**
     * Property initializers run during construction, so this is set before simpleInitApp reads it
     * even though it is declared last. For example, a user.language of "de" that is absent from
     * LANGUAGES falls back to "en".
     */
    private var sysLang = System.getProperty("user.language").run { if (TetrisSettingsState.LANGUAGES.contains(this)) this else "en" }
    
}
