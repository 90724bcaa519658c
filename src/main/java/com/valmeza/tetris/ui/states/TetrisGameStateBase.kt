/*
 * Runs one timed Tetris round as an app state. onEnable builds the top bar, the glass and its
 * drawer, the sounds, the on-screen buttons and the input mappings, and then update drives the
 * game each frame. update fires two runnables built in startExecutor: one, at most every 10 ms,
 * repeats held Left, Right and Down moves, and a gravity tick every cmdIntervalTime ms drops the
 * figure a row and refreshes the time and score labels. Every move, whether from keys, touch
 * buttons or the tick, passes its MoveFigureResult to doRoutineAfterAction, which redraws, plays
 * sounds, delays the next tick and ends the game on OVER. onEnable must run before update because
 * glass, drawer and both runnables are lateinit, and onDisable tears the same pieces down again.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.common.TetrisGuiConstants.Companion.FONT_INFO_LABEL
import com.valmeza.tetris.common.TetrisGuiConstants.Companion.FONT_INFO_TINY
import com.valmeza.tetris.common.TetrisGuiConstants.Companion.FONT_INFO_TINY_ANDROID
import com.valmeza.tetris.common.TetrisGuiConstants.Companion.HIGHSCORE_COLOR_FIRST_PLACE
import com.valmeza.tetris.common.TetrisGuiConstants.Companion.HIGHSCORE_COLOR_OTHER
import com.valmeza.tetris.common.TetrisGuiConstants.Companion.HIGHSCORE_COLOR_SECOND_PLACE
import com.valmeza.tetris.common.TetrisGuiConstants.Companion.HIGHSCORE_COLOR_TOP_TEN
import com.valmeza.tetris.common.TetrisGuiConstants.Companion.INSETS_DEFAULT
import com.valmeza.tetris.common.TetrisGuiConstants.Companion.UI_COLOR_ORANGE
import com.valmeza.tetris.common.TetrisUtils
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.highscore.HighScoreEntry
import com.valmeza.tetris.highscore.HighScoreStore
import com.valmeza.tetris.logic.ActiveActions
import com.valmeza.tetris.logic.ButtonType
import com.valmeza.tetris.logic.CircleButton
import com.valmeza.tetris.logic.CircleButtonHelper
import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.FlyingCellsManager
import com.valmeza.tetris.logic.Glass
import com.valmeza.tetris.logic.dto.MoveFigureResult
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.score.ScoreManagerFactory
import com.valmeza.tetris.ui.controls.ControlLayoutCalculator
import com.valmeza.tetris.ui.controls.ControlSet
import com.valmeza.tetris.ui.drawer.GlassDrawer
import com.valmeza.tetris.ui.states.objs.OnClick
import com.valmeza.tetris.ui.states.objs.TetrisEventListener
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.input.KeyInput
import com.jme3.input.MouseInput
import com.jme3.input.RawInputListener
import com.jme3.input.controls.ActionListener
import com.jme3.input.controls.KeyTrigger
import com.jme3.input.controls.MouseButtonTrigger
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.simsilica.lemur.Container
import com.simsilica.lemur.Label
import java.time.LocalTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

// !IMPORTANT: updates of the GUI MUST be done in context of the application thread (!), so they are enqueued
open class TetrisGameStateBase(
    val settings: TetrisGameSettings
) : TetrisBaseState() {

    /**
     * Shared logger and the one-cell move vectors; MOVE_DOWN lowers y by one, so glass rows are
     * counted upward.
     */
    companion object {
        val log: Logger = LoggerFactory.getLogger(javaClass)
        val MOVE_LEFT = Coo(-1, 0)
        val MOVE_RIGHT = Coo(1, 0)
        val MOVE_DOWN = Coo(0, -1)
        val MOVE_NONE = Coo(0, 0)

        /**
         * Only these three action names repeat through repeatableMoveFigure; "Rotate" and
         * "Down_Hard" find no entry here, so holding them never repeats the move.
         */
        val mapActionMove: Map<String, Coo> = mutableMapOf(
            "Left" to MOVE_LEFT,
            "Right" to MOVE_RIGHT,
            "Down" to MOVE_DOWN,
        )
        
        // Constants for window names
        const val EXIT_WINDOW = "exit_window"
        /**
         * Names handed to win() to create or look up the top-bar containers and the preview card.
         */
        const val TOP_WINDOW = "top_window"
        const val TIME_WINDOW = "time_window"
        const val SCORE_WINDOW = "score_window"
        const val HIGHSCORE_PREVIEW_WINDOW = "highscore_preview_window"
    }

    /**
     * Parent node for the drawn glass and the flying cells; initGlass attaches it to guiNode and
     * onDisable empties and detaches it.
     */
    var glassNode: Node = Node("glassNode")

    /**
     * Assigned in initGlass during onEnable; update, input handlers and the runnables all read it,
     * so none may run before onEnable.
     */
    lateinit var glass: Glass

    /**
     * Press state per action name; onAction, the repeat runnable and doRoutineAfterAction consult
     * and change it to decide which moves run.
     */
    val actions = ActiveActions()

    lateinit var drawer: GlassDrawer

    /**
     * Top-bar labels created in initTopWindow and later rewritten inside tetris.enqueue blocks.
     */
    lateinit var scoreTitle: Label
    lateinit var timeValueLbl: Label
    lateinit var scoreIncrementTitle: Label

    // High score preview window
    private var highScorePreviewContainer: Container? = null
    /**
     * Labels currently shown in the preview card, kept so each redraw can remove exactly these
     * before adding new ones.
     */
    private val highScorePreviewLabels = mutableListOf<Label>()

    /**
     * Right-aligns the score in five characters, e.g. 42 becomes "   42" and the bar reads "Score:
     * 42"; longer numbers are not cut.
     */
    val scoreFormat = "%5s"

    // Control system
    protected var currentControlSet: ControlSet = platformControlSet

    /**
     * Set once the first figure has been drawn; nothing in this class reads it back.
     */
    var initFigureProcessed = false

    /**
     * Milliseconds between gravity ticks; starts at one second and is replaced by the level's
     * tickTime in updateCmdTickTime.
     */
    var cmdIntervalTime : Long = 1000L;
    /**
     * Time of the last gravity tick; update compares it with cmdIntervalTime, and
     * doRoutineAfterAction back-dates it after a figure lands.
     */
    var cmdProcessed: Long = 0L;
    lateinit var cmd: Runnable
    /**
     * Time of the last repeat-runnable run, keeping those runs at least 10 ms apart.
     */
    var repeatableMoveFigureProcessed: Long = 0L;
    lateinit var repeatableMoveFigure: Runnable

    /**
     * Captured in onEnable so doFinishGame and onDisable can put the floating-figures state back
     * the way it was.
     */
    var floatingStateEnabled = false // remembers previous state of the floating figures

    // click sound
    lateinit var audioClick: AudioNode
    /**
     * Start time of the last click, used by isClickPlaying to tell whether the clip is still
     * audible.
     */
    var audioClickStartedTs = 0L

    lateinit var audioShrink: AudioNode
    /**
     * How many more times the shrink clip should replay after the current play, counted down by
     * isShrinkPlaying.
     */
    var audioShrinkRepeatAfter = 0
    var audioShrinkStartedTs = 0L

    protected lateinit var highScoreStore: HighScoreStore
    /**
     * Set in doFinishGame; no code here reads it.
     */
    protected var endGameDone = false;

    /**
     * Plays the click and records its start so the gravity tick pauses while it sounds.
     */
    protected fun playClick() {
        audioClick.play()
        audioClickStartedTs = now()
    }

    /**
     * Plays the shrink once now and stores count - 1 further plays; playShrink(1) therefore plays
     * exactly once.
     */
    protected fun playShrink(count: Int) {
        audioShrinkRepeatAfter = count - 1
        audioShrink.play()
        audioShrinkStartedTs = now()
    }

    /**
     * The clip duration is in seconds, so it is scaled to ms: a 0.15 s click reports playing for
     * 150 ms after it starts.
     */
    protected val isClickPlaying: Boolean
        get() = now() - audioClickStartedTs < 1000 * audioClick.audioData.duration

    /**
     * returns true if audio is still playing
     */
    protected val isShrinkPlaying: Boolean
        get() {
            // Reading this property has a side effect: once a play has ended and repeats remain,
            // it restarts the clip and lowers the count, so playShrink(3) yields three
            // back-to-back plays while the tick stays paused.
            if (now() - audioShrinkStartedTs < 1000 * audioShrink.audioData.duration) return true;
            if (audioShrinkRepeatAfter > 0) {
                playShrink(audioShrinkRepeatAfter);
                return true
            }
            return false;

        }

    /**
     * Created in onEnable after the glass; the glass reaches it only through the createFlyingCell
     * callback.
     */
    private lateinit var flyingCellsManager: FlyingCellsManager

    protected lateinit var circleButtonHelper: CircleButtonHelper
    protected lateinit var rawListener: RawInputListener
    /**
     * The helper's live set, so clearButtons emptying it also empties this view.
     */
    val buttons: Set<CircleButton>
        get() = circleButtonHelper.buttons
    protected lateinit var actionListener: ActionListener
    /**
     * Subclasses set this to true; when it is true, updateScore skips the live high-score preview.
     */
    open val isNetworkGame: Boolean = false

    /**
     * The exit button calls onMainMenu directly; that path does not pass through doFinishGame.
     */
    protected fun exitWindow(): Container {
        // Create responsive exit button
        val ew = win(EXIT_WINDOW)

        val btn = addButtonWithoutInsets(ew, msgs.toExit) { onMainMenu() }
        setButtonGray(btn) // Use gray color for exit button
        return ew
    }

    /**
     * Spans the full screen width with a height of one info line plus insets. The score, time and
     * exit containers go into this one bar, and the numbers given to addChild are layout
     * constraints for the container's layout.
     */
    protected fun initTopWindow() {

        val top = win(TOP_WINDOW);
        val height = camera.height;
        val width = camera.width;
        log.info("camera.height: {}, application.height: {}", camera.height);

        insets()
        top.setPreferredSize(Vector3f(width.toFloat(), FONT_INFO_LABEL + 2 * INSETS_DEFAULT, 1f));
        top.setLocalTranslation(0f, height.toFloat() - tetris.topOffsetTop, 0f); // do respect of window decorations !!

        top.layout

        val timeContainer = win(TIME_WINDOW)
        val scoreContainer = win(SCORE_WINDOW)

        // Starts the bar at a score of zero in the same padded form updateScore writes later.
        val defaultScoreValue = String.format(scoreFormat, 0)
        scoreTitle = addLabel(scoreContainer, "${msgs.score}:${defaultScoreValue}")
        scoreTitle.color = ColorRGBA.White
        scoreIncrementTitle = addLabel(scoreContainer, "");
        scoreIncrementTitle.color = ColorRGBA.Yellow

        top.addChild(scoreContainer)

        val formattedTime = TetrisUtils.formatTime(LocalTime.ofSecondOfDay(0L));
        timeValueLbl = addLabel(timeContainer, "${msgs.time}:${formattedTime}")

        // layout positions of the top bar elements
        top.addChild(timeContainer, 1)

        val exitWindow = exitWindow()

        top.addChild(exitWindow, 3);
        log.debug("prefSize: {}", top.getPreferredSize())
        log.debug("ew: prefSize: {}", exitWindow.getPreferredSize())

        guiNode.attachChild(top)

    }

    /**
     * Remaining time is the configured duration minus whole elapsed seconds. For example, a 120000
     * ms game at 95 s elapsed leaves 25 s and shows 00:25. A negative remainder is clamped to
     * 00:00.
     */
    protected fun updateTime() {

        val st = System.currentTimeMillis() - glass.startTime
        val inTimeSec = st / 1000L
        val remainSec = (settings.getGameDurationMs() / 1000L - inTimeSec)
        val remainTime = if (remainSec >= 0L) LocalTime.of(0, (remainSec / 60).toInt(), (remainSec % 60).toInt())
            else LocalTime.ofSecondOfDay(0L)
        val frmRemainTime = TetrisUtils.formatTime(remainTime);

        // check time is out
        if (inTimeSec >= settings.getGameDurationMs() / 1000L) {
            // Ends the game once elapsed seconds reach the duration; the label update below is
            // still queued, so the clock shows 00:00.
            doFinishGame()
        }

        tetris.enqueue {
            // Colour tiers: 30 s or less turns orange, and 10 s or less turns red with a font 1.25
            // times larger. For example, 25 s left is orange at normal size.
            timeValueLbl.text = "${msgs.time}:${frmRemainTime}"
            // Color & size emphasis as time runs out
            if (remainSec <= 10L) {
                timeValueLbl.color = ColorRGBA.Red
                timeValueLbl.fontSize = FONT_INFO_LABEL * 1.25f
            } else if (remainSec <= 30L) {
                timeValueLbl.color = UI_COLOR_ORANGE
                timeValueLbl.fontSize = FONT_INFO_LABEL
            } else {
                timeValueLbl.color = ColorRGBA.White
                timeValueLbl.fontSize = FONT_INFO_LABEL
            }
        }

    }

    /**
     * Score values are read here, outside the queued block, so the label shows the glass as it was
     * at call time. A base of 100 with a combo of 50 renders as " +100 +50"; with no combo only "
     * +100" appears.
     */
    protected fun updateScore() {

        // current score
        val currScore = glass.currentScore
        val scoreFormatted = String.format(scoreFormat, currScore);

        val increment = glass.lastScoreIncrement;
        val baseIncrement = glass.lastBaseScoreIncrement;
        val comboBonus = glass.lastComboBonus;

        tetris.enqueue {
            scoreTitle.text = "${msgs.score}:${scoreFormatted}"
            scoreTitle.color = ColorRGBA.White

            // update score increment
            if (increment > 0) {
                scoreIncrementTitle.text = " +${baseIncrement}" + (if (comboBonus > 0) " +${comboBonus}" else "");
                scoreIncrementTitle.color = ColorRGBA.Yellow
            } else {
                scoreIncrementTitle.text = ""
            }

            // Update high score preview in real-time (local games only); once the game is over its
            // score is already saved and would rank against itself
            if (!isNetworkGame && !glass.isFinished()) {
                // Runs on every score refresh, which includes every gravity tick, so the preview
                // follows the live score.
                updateHighScorePreview(currScore)
            }
        }
    }

    /**
     * Reloads the stored scores for the same duration and figure set on each call. It appends a
     * throwaway entry for the live score, sorts descending and takes its 1-based rank. For
     * example, stored 500, 300, 200 with a live 250 gives 500, 300, 250, 200 and position 3. With
     * no stored scores nothing is drawn or hidden, and exceptions are only logged.
     */
    private fun updateHighScorePreview(currentScore: Long) {
        try {
            // Load current scores for this game configuration
            val gameDuration = settings.gameDurationMinutes
            val useNonStandardFigures = settings.useNonStandardFigures
            val currentHighScores = highScoreStore.loadHighScoresForConfiguration(
                gameDuration, 
                useNonStandardFigures
            );
            
            if (currentHighScores.entries.isNotEmpty()) {
                // Create a combined list with current score to find player position
                val displayEntries = currentHighScores.entries.toMutableList();
                
                // Add current score entry to determine position
                val currentScoreEntry = HighScoreEntry(
                    score = currentScore,
                    duration = 0L, // Not needed for position calculation
                    timestamp = System.currentTimeMillis(),
                    usedAdvancedFigures = useNonStandardFigures,
                    gameDurationMinutes = gameDuration,
                    startingLevel = settings.startingLevel
                )
                // sortByDescending is stable, so this entry, added last, ranks below any stored
                // score equal to it.
                displayEntries.add(currentScoreEntry);
                
                // Sort to find position
                displayEntries.sortByDescending { it.score };
                
                // Find current player position
                val currentPosition = displayEntries.indexOfFirst { 
                    // Matching the timestamp as well as the score picks out the throwaway entry
                    // rather than a stored one with the same score.
                    it.score == currentScore && it.timestamp == currentScoreEntry.timestamp;
                } + 1;
                
                // Display the updated preview
                displayHighScorePreview(currentPosition, currentScore, displayEntries);
            }
        } catch (e: Exception) {
            log.error("Failed to update highscore preview", e);
        }
    }
    
    /**
     * Built once and reused until hideHighScorePreview nulls it. It sits half a cell left of the
     * next-figures card's x, one cell below that card's end, and is four cells tall. Width is
     * eight cells unless the screen is narrower: with 40 px cells, x 600 and an 800 px screen it
     * is min(800 - 580, 320) = 220.
     */
    private fun createHighScorePreviewWindow() {
        if (highScorePreviewContainer == null) {
            highScorePreviewContainer = win(HIGHSCORE_PREVIEW_WINDOW)
            
            // Position it below the next figures card (left side)
            val cellSize = drawer.calculateCellSize()
            
            // Match the left margin used for the Next Figures card
            val leftMargin = drawer.getAfterGlassX()
            
            // Preferred size: keep wide enough for longer lines but do not go past the screen width
            val desiredWidth = 8f * cellSize
            val rightBoundary = camera.width.toFloat()
            val width = Math.min(rightBoundary - (leftMargin - 0.5f * cellSize), desiredWidth)
            val height = 4.0f * cellSize
            highScorePreviewContainer!!.setPreferredSize(Vector3f(width, height, 0f))
            
            // Place the preview one cell below the bottom of the Next Figures card
            val nextFiguresEndY = drawer.getNextFiguresEndY()
            val padding = cellSize
            val targetTopY = nextFiguresEndY - padding
            highScorePreviewContainer!!.setLocalTranslation(leftMargin - 0.5f * cellSize, targetTopY, 0f)
            
            guiNode.attachChild(highScorePreviewContainer!!)
        }
    }
    
    /**
     * A rank of 1 or below hides the card entirely. Otherwise the card is rebuilt from scratch
     * each call with up to three rows for the ranks directly above the player.
     */
    private fun displayHighScorePreview(currentPlayerPosition: Int, currentScore: Long, displayEntries: List<HighScoreEntry>) {
        
        // If player is already #1, don't show preview
        if (currentPlayerPosition <= 1) {
            hideHighScorePreview()
            return
        }
        
        // Create the preview window if it doesn't exist
        createHighScorePreviewWindow()
        
        // Clear existing labels
        highScorePreviewLabels.forEach { label ->
            highScorePreviewContainer!!.removeChild(label)
        }
        // Clearing here, after the removals, keeps the list in step with the container's children.
        highScorePreviewLabels.clear()
        
        // Show up to 3 lines: the 3 ranks immediately above the player's projected position
        val rankWindow = 3
        val startIndex = (currentPlayerPosition - 1) - rankWindow // index in displayEntries list (0-based)
        val begin = if (startIndex < 0) 0 else startIndex
        val end = currentPlayerPosition - 1 // exclusive upper bound (we don't display the player's own row here)
        // Example: at position 5, startIndex is 1 and end is 4, so rows 2, 3 and 4 show. At
        // position 2, begin clamps to 0 and only rank 1 shows.
        val slice = displayEntries.slice(begin until end).takeLast(rankWindow) // ensure max 3

        // The displayed rank counts back from the player's position: with three rows above
        // position 5, offsets 0 to 2 give ranks 2, 3 and 4.
        slice.forEachIndexed { offset, entry ->
            val position = currentPlayerPosition - (slice.size) + offset
            val scoreText = if (isAndroid) {
                "$position. ${entry.score}"
            } else {
                // On desktop each row also shows the gap to beat, e.g. 300 against a live 250
                // gives "(+50)"; Android shows only the rank and score.
                val difference = entry.score - currentScore
                "$position. ${entry.score} (+${difference})"
            }
            val label = addLabel(highScorePreviewContainer!!, scoreText)
            // Color by position tiers for quick readability
            when (position) {
                // Ranks 1 and 2 get their own colours, ranks 3 to 10 share one, and any lower rank
                // uses the fallback colour.
                1 -> label.color = HIGHSCORE_COLOR_FIRST_PLACE
                2 -> label.color = HIGHSCORE_COLOR_SECOND_PLACE
                3, 4, 5, 6, 7, 8, 9, 10 -> label.color = HIGHSCORE_COLOR_TOP_TEN
                else -> label.color = HIGHSCORE_COLOR_OTHER
            }
            label.fontSize = if (isAndroid) FONT_INFO_TINY_ANDROID else FONT_INFO_TINY
            highScorePreviewLabels.add(label)
        }
    }
    
    /**
     * Nulling the container makes the next display build a fresh card, re-reading the drawer's
     * geometry.
     */
    private fun hideHighScorePreview() {
        log.info("hideHighScorePreview");
        highScorePreviewContainer?.let { container ->
            // Clear labels
            highScorePreviewLabels.forEach { label ->
                container.removeChild(label)
            }
            highScorePreviewLabels.clear()
            
            // Remove container from GUI
            guiNode.detachChild(container)
            highScorePreviewContainer = null
        }
    }
    
    /**
     * Places buttons from ControlLayoutCalculator for the current control set and screen size;
     * layout entries that are null are skipped. Each button calls onAction with the same names as
     * the key mappings, so touch and keyboard share one path, and the drop button maps to
     * "Down_Hard".
     */
    fun drawButtons() {

        // Only draw buttons if control set is not NONE
        if (currentControlSet == ControlSet.NONE) {
            log.info("Control set is NONE, skipping button drawing")
            return
        }

        log.info("Drawing buttons for control set: " + currentControlSet.displayName)
        // get screen dimensions from tetris camera
        val screenWidth = tetris.camera.width
        val screenHeight = tetris.camera.height

        // calculate control layout
        val layout = ControlLayoutCalculator.calculateLayout(currentControlSet, screenWidth.toFloat(), screenHeight.toFloat())

        // draw each button present in the layout
        layout.rotateButton?.let {
            val btn = CircleButton("rotateButton", it.x, it.y, it.radius, { action: Boolean -> onAction("Rotate", action) })
            circleButtonHelper.drawButton(btn, ButtonType.ROTATE)
        }
        layout.leftButton?.let {
            val btn = CircleButton("leftButton", it.x, it.y, it.radius, { action: Boolean -> onAction("Left", action) })
            circleButtonHelper.drawButton(btn, ButtonType.LEFT)
        }
        layout.rightButton?.let {
            val btn = CircleButton("rightButton", it.x, it.y, it.radius, { action: Boolean -> onAction("Right", action) })
            circleButtonHelper.drawButton(btn, ButtonType.RIGHT)
        }
        layout.downButton?.let {
            val btn = CircleButton("downButton", it.x, it.y, it.radius, { action: Boolean -> onAction("Down", action) })
            circleButtonHelper.drawButton(btn, ButtonType.DOWN)
        }
        layout.dropButton?.let {
            val btn = CircleButton("dropButton", it.x, it.y, it.radius, { action: Boolean -> onAction("Down_Hard", action) })
            circleButtonHelper.drawButton(btn, ButtonType.DOWN_FAST)
        }
    }

    /** Removes the drawn circle buttons, with their arrows, from guiNode. */
    private fun clearButtons() {
        // Detaches every guiNode child whose name begins with a button's name, so the arrow nodes
        // drawn with it go too, then empties the set so a redraw starts fresh.
        buttons.forEach { b -> guiNode.children.filter { it.name?.startsWith(b.name) == true }.forEach(guiNode::detachChild) }
        circleButtonHelper.buttons.clear()
    }

    /**
     * The default loads figures for the non-standard-figures setting and builds the glass;
     * subclasses can replace both steps.
     */
    open protected fun initFiguresAndGlass() {
        // Override this method in derived classes to initialize figures and glass
        val figures = DefGlassSizes.loadFigures(settings.useNonStandardFigures)
        initGlass(figures)
    }

    /**
     * Set control set
     */
    fun setControlSet(controlSet: ControlSet) {
        // Only swaps the field: it neither redraws buttons nor stores the choice, and the drawer
        // keeps the set it was built with.
        currentControlSet = controlSet
        log.info("Control set changed to: " + controlSet.displayName)
    }

    /**
     * Cycle through control sets
     */
    fun cycleControlSet() {
        // Wraps around after the last enum value; if the cycle lands on NONE, the buttons are
        // cleared and drawButtons then draws none.
        val sets = ControlSet.values()
        val currentIndex = sets.indexOf(currentControlSet)
        val nextIndex = (currentIndex + 1) % sets.size
        setControlSet(sets[nextIndex])
        clearButtons()
        drawButtons()
        log.info("Cycled to control set: " + currentControlSet.displayName)
    }

    /**
     * Load control set from local store
     */
    private fun loadControlSet() {
        // Only an Int stored under the key is used, read as an ordinal; a missing or other-typed
        // value keeps platformControlSet.
        val storedControlSet = tetris.localStore[ControlSet.SETTINGS_CONTROL_SET_KEY]
        if (storedControlSet is Int) {
            currentControlSet = ControlSet.fromOrdinal(storedControlSet)
        }
    }

    /**
     * The order matters. The glass and drawer must exist before drawGlass and initFigure, and the
     * runnables must exist before update uses them. startTime is set after setup, so setup time is
     * not charged to the game. cmdProcessed still starts at 0, so the first update runs a gravity
     * tick at once.
     */
    override fun onEnable() {

        // disable floating figures
        val figuresState = stateManager.getState(TetrisFloatingFiguresState::class.java);
        // The floating figures are paused for the round, and their prior state is kept for
        // restoration.
        floatingStateEnabled = figuresState.isEnabled
        figuresState.setEnabled(false)

        // Load saved control set
        loadControlSet()

        // initialize high score store
        highScoreStore = EnhancedHighScoreStore(localStore)

        // init audio click
        audioClick = AudioNode(tetris.assetManager, "sounds/click1.wav", AudioData.DataType.Buffer);
        // The click is quieter than the shrink sound (0.2 against 0.4).
        audioClick.setVolume(0.2f);

        audioShrink = AudioNode(tetris.assetManager, "sounds/shrink.wav", AudioData.DataType.Buffer);
        audioShrink.setVolume(0.4f);

        // init button helper
        circleButtonHelper = CircleButtonHelper(tetris.assetManager, guiNode)

        // The top bar is built first because updateTime and updateScore write into its labels.
        initTopWindow()

        initFiguresAndGlass()

        // Needs only glassNode, so it can follow the glass; it must exist before the glass fires
        // its flying-cell callback.
        flyingCellsManager = FlyingCellsManager(glassNode, tetris.materialStore)

        // draw glass
        drawer.drawGlass()
        // Draws the first figure and the next-figures preview into the freshly drawn glass.
        initFigure(glass);

        drawButtons()

        // init input
        initInput()

        // Elapsed time in updateTime is measured from this moment.
        glass.startTime = System.currentTimeMillis()
        log.info("start time: {}, end time: {}", glass.startTime, glass.endTime);

        // Only creates the two runnables; update is what actually runs them.
        startExecutor()

        // Update content description with time and score labels
        updateContentDescription("${msgs.time}\n ${msgs.score}")
    }

    /**
     * Initialize glass with given list of figures
     */
    open protected fun initGlass(figures: List<FigureThe>) {

        // Builds the glass with the default size, starting level, given figures and level
        // duration, and passes createFlyingCell so the glass can trigger flying-cell animation.
        val camera = tetris.camera
        // Create the appropriate scoring system using the factory
        val scoreManager = ScoreManagerFactory.createScoreManager()
        log.info("Game started with scoring system: " + settings.scoringSystem)

        // Pass flying cell callback to glass
        glass = Glass(
            DefGlassSizes.DEF_WIDTH, DefGlassSizes.DEF_HEIGHT, settings.startingLevel, figures,
            DefGlassSizes.LEVEL_DURATION, scoreManager = scoreManager,
            onCreateFlyingCell = ::createFlyingCell
        )
        glass.nextFiguresCount = settings.nextFiguresCount
        // Minutes become seconds here, e.g. a 2-minute game gives 120.
        glass.gameDurationSeconds = settings.gameDurationMinutes * 60
        // The drawer is sized to the camera and receives the control set current at this moment.
        drawer = GlassDrawer(glassNode, glass, tetris.materialStore, Coo(camera.width, camera.height), false, currentControlSet)
        guiNode.attachChild(glassNode)
    }

    /**
     * Reached from the time-out in updateTime and from an OVER move result. endTime is set before
     * doEndGame saves the score, and the floating figures are restored afterwards.
     */
    private fun doFinishGame() {
        val finalScore = glass.currentScore
        log.info("game over, score: {}", finalScore);
        endGameDone = true;
        
        // Mark when the game ended
        glass.endTime = System.currentTimeMillis()

        // Execute common end game logic
        doEndGame(finalScore)

        // Re-enable floating figures
        val figuresState = stateManager.getState(TetrisFloatingFiguresState::class.java)
        // Restores whatever state was saved in onEnable rather than simply enabling the figures.
        figuresState.isEnabled = floatingStateEnabled
    }

    /**
     * Common end game logic - can be overridden in derived classes
     */
    protected open fun doEndGame(finalScore: Long) {
        // Clears the game screen, saves the score, and passes the score and save timestamp to the
        // game-over state together with a copy of this game's settings.
        hideAll()

        // Save high score and get the timestamp
        val highScoreTimestamp = saveHighScore(finalScore)

        // Use original settings to preserve configuration
        val gameSettings = TetrisGameSettings(
            settings.startingLevel,
            settings.gameDurationMinutes,
            settings.useNonStandardFigures,
            settings.nextFiguresCount,
            settings.scoringSystem
        )

        // The timestamp lets the game-over state find the entry that was just saved.
        attachState(TetrisGameOverState(gameSettings, finalScore, highScoreTimestamp));
    }
    
    /**
     * Save the current score to high scores
     * @return The timestamp of the saved highscore for tracking
     */
    protected fun saveHighScore(score: Long): Long {
        try {
            val highScores = highScoreStore.loadHighScoresForConfiguration(settings.gameDurationMinutes, settings.useNonStandardFigures)
            val timestamp = System.currentTimeMillis()
            val entry = HighScoreEntry(
                score = score,
                duration = glass.inGameTime(),
                timestamp = timestamp,
                usedAdvancedFigures = settings.useNonStandardFigures,
                gameDurationMinutes = settings.gameDurationMinutes,
                startingLevel = settings.startingLevel
            )
            highScores.addScore(entry)
            highScoreStore.saveHighScores(highScores)
            log.info("High score saved: {}", entry)
            return timestamp
        } catch (e: Exception) {
            log.error("Failed to save high score", e)
            return System.currentTimeMillis()
        }
    }

    /**
     * Derives the level from in-game time, capped at 10, and changes the tick interval only when
     * that level differs from glass.level. For example, a timing level of 12 becomes 10. The !!
     * throws if the timing map lacks that level.
     */
    protected fun updateCmdTickTime() {
        val timeInMs = glass.inGameTime();

        val timingLevel = glass.timing.getLevel(timeInMs);

        val currentLevel = Math.min(10, timingLevel);

        if (currentLevel != glass.level) {
            log.info("level: $currentLevel, glass.level: {}", glass.level);

            val levelTiming = glass.timing.levels.get(currentLevel)!!;
            this.cmdIntervalTime = levelTiming.tickTime;

            log.info("tick time: " + this.cmdIntervalTime);
            glass.level = currentLevel;
        }
    }

    protected fun now(): Long {
        return System.currentTimeMillis();
    }


    protected fun initCmd() {
        this.cmd = Runnable {

            // check if anything is played
            if (isClickPlaying || isShrinkPlaying) {
                // While either sound plays the whole tick is skipped, level update included, and
                // update still resets cmdProcessed, so the next fall comes one full interval
                // later.
                return@Runnable
            } // if any audio/sound is played we skip move to avoid boring user

            // The automatic one-row fall happens only while actions.isReady("Down") is false; its
            // result is handled like any player move.
            if (!actions.isReady("Down")) {
                this.doRoutineAfterAction(glass.moveGlassFigure(MOVE_DOWN));
                this.cmdProcessed = now();
            }

            // update current level
            this.updateCmdTickTime();
        }
    }

    protected fun initRepeatableMoveFigure() {
        this.repeatableMoveFigure = Runnable {
            // Runs each allowed action through actions.process; only names found in mapActionMove
            // produce a move.
            for (action in actions.allowedActions) {
                actions.process(action) {
                    val coo = mapActionMove.get(action)
                    if (coo != null) {
                        val figResult = glass.moveGlassFigure(coo)
                        doRoutineAfterAction(figResult)
                    }
                }
            }
        }
    }

    /**
     * Must run before the first update, since update calls both lateinit runnables.
     */
    protected fun startExecutor() {
        initCmd();
        initRepeatableMoveFigure();
    }

    /**
     * nextFigure reports whether a figure was placed; when it returns false nothing is drawn.
     */
    protected fun initFigure(glass: Glass) {
        val firstDrawn = glass.nextFigure();
        if (firstDrawn) {
            drawer.drawGlassFigure();
            drawer.drawNexts();
            initFigureProcessed = true
        }
    }

    /**
     * Unregisters this state's action and raw listeners and the mappings listed here, so later key
     * and touch events no longer reach the game.
     */
    protected fun cleanupInput() {
        val inputManager = tetris.inputManager

        inputManager.deleteMapping("Rotate")
        inputManager.deleteMapping("Left")
        inputManager.deleteMapping("Right")
        inputManager.deleteMapping("Down")
        inputManager.removeListener(actionListener)
        inputManager.removeRawInputListener(rawListener)
    }

    /**
     * A release always disables the action. A Rotate press rotates once with no repeat. Other
     * presses act only when actions.isAllowed, going through actions.cock with the move to run.
     */
    protected fun onAction(name: String, pressed: Boolean) {

        if (!pressed) {
            actions.disable(name)
            return
        }

        if (name.equals("Rotate")) {
            doRoutineAfterAction(glass.rotateFigure())
            return;
        }


        if (actions.isAllowed(name)) {
            actions.cock(name) {
                // Down_Hard uses the glass's hard-drop move; the others are one-cell moves.
                when(name) {
                    "Down_Hard" -> doRoutineAfterAction(this.glass.moveGlassFigureDownHard())
                    "Down" -> doRoutineAfterAction(glass.moveGlassFigure(MOVE_DOWN))
                    "Left" -> doRoutineAfterAction(glass.moveGlassFigure(MOVE_LEFT))
                    "Right" -> doRoutineAfterAction(glass.moveGlassFigure(MOVE_RIGHT))
                }
            }
        }



    }


    private fun doRoutineAfterAction(moveResult: MoveFigureResult) {
        // Every result refreshes the score afterwards, so increments and the preview follow each
        // move.
        when(moveResult) {
            MoveFigureResult.OVER -> {
                this.actions.disable("Down")
                // Back-dating makes the tick due on the next frame, and that tick becomes a no-op
                // that restarts the interval. For example, with a 1000 ms interval and a 0.2 s
                // click at t=5000, cmdProcessed becomes 3800. The tick at about t=5016 runs while
                // the click still plays, returns early and resets the timer.
                this.cmdProcessed = now() - cmdIntervalTime - (this.audioClick.audioData.duration*1000).toLong();
                doFinishGame()
            }
            MoveFigureResult.FITTED -> {
                this.actions.disable("Down")
                // Same back-dating as for OVER; the click that follows is what makes the next tick
                // a skipped one.
                this.cmdProcessed = now() - cmdIntervalTime - (this.audioClick.audioData.duration*1000).toLong();
                playClick()
                // draw the glass first: it clears the node the new figure is drawn into
                drawer.drawGlass()
                // init new figure
                initFigure(glass)
            }
            // Only the falling figure is redrawn; the settled cells are unchanged.
            MoveFigureResult.MOVING -> {
                // no need to redraw the glass
                drawer.drawGlassFigure()
            }
            MoveFigureResult.SHRINKING -> {
                // stop auto move down
                this.actions.disable("Down")
                // skip next tick to avoid figure move down immediately after placing
                this.cmdProcessed = now() - cmdIntervalTime - (this.audioClick.audioData.duration*1000).toLong();
                // init new figure
                this.playClick()
                // The glass is redrawn after the shrink so the cleared rows disappear before the
                // new figure appears.
                this.drawer.drawGlass();
                this.initFigure(glass)
                // additional pause to hear and see the shrink :)
                val pauseTicks = 1;
                // This overrides the earlier back-dating with the shrink clip's length; the shrink
                // then playing makes the due tick skip in the same way.
                this.cmdProcessed = now() - cmdIntervalTime - (this.audioShrink.audioData.duration*1000*pauseTicks).toLong();

                // pauseTicks is 1, so the shrink sound plays once with no repeats.
                this.playShrink(pauseTicks);
            }
            else -> log.error("unsupported move result: " + moveResult)
        }

        // update score
        this.updateScore();
    }

    protected fun initInput() {


        val inputManager = tetris.inputManager

        // The "Click" mapping is not passed to addListener below; taps reach the game through the
        // raw listener instead.
        inputManager.addMapping("Click", MouseButtonTrigger(MouseInput.BUTTON_LEFT))

        inputManager.addMapping("Rotate", KeyTrigger(KeyInput.KEY_UP), KeyTrigger(KeyInput.KEY_W))
        inputManager.addMapping("Left", KeyTrigger(KeyInput.KEY_LEFT), KeyTrigger(KeyInput.KEY_A))
        inputManager.addMapping("Right", KeyTrigger(KeyInput.KEY_RIGHT), KeyTrigger(KeyInput.KEY_D))
        inputManager.addMapping("Down", KeyTrigger(KeyInput.KEY_DOWN), KeyTrigger(KeyInput.KEY_S))
        inputManager.addMapping(
            "Down_Hard",
            KeyTrigger(KeyInput.KEY_C),
            KeyTrigger(KeyInput.KEY_SPACE)
        )

        // Add key mapping for control set cycling
        val CYCLE_CONTROL_SET = "CYCLE_CONTROL_SET"
        // X cycles through the control sets; it is handled in the action listener and never
        // reaches onAction.
        inputManager.addMapping(CYCLE_CONTROL_SET, KeyTrigger(KeyInput.KEY_X))

        // Ignores all keys once the glass reports the game finished; cycling reacts only to the
        // press, and every other event is forwarded with its pressed flag.
        actionListener = ActionListener { name: String, isPressed: Boolean, tpf: Float ->

            if (glass.isFinished()) {
                log.debug("game is finished, do not react on pressing");
                return@ActionListener;
            }

            if (name.equals(CYCLE_CONTROL_SET) && isPressed) {
                cycleControlSet()
                return@ActionListener
            }

            this.onAction(name, isPressed);

        }

        // pointer actions
        val o : OnClick = object: OnClick {

            // Hit-tests the touch against each button, allowing 2 px beyond the radius, and takes
            // the first match. The pointer id is recorded on that button.
            override fun onClick(pointerId: Int, x: Float, y: Float) {

                if (glass.isFinished()) {
                    log.info("game is finished, do not react on click");
                    return;
                }

                // Vector2f.distance is Euclidean, so the hit area is a circle around the button
                // centre.
                val targetB = buttons.firstOrNull {
                    Vector2f(x, y).distance(Vector2f(it.x, it.y)) <= it.r + 2
                }
                if (targetB != null) {
                    // Keeping the pointer id lets several fingers hold different buttons at once.
                    targetB.pointers.add(pointerId);
                    targetB.action.accept(true);
                }
                log.info("on click " + x + ", " + y);
            }

            override fun onRelease(pointerId: Int, x: Float, y: Float) {

                if (glass.isFinished()) {
                    log.info("game is finished, do not react on release");
                    return;
                }

                // Releases are matched by pointer id, not position, so a finger that slides off
                // its button still releases it.
                val targetB = buttons.firstOrNull {
                    it.pointers.contains(pointerId)
                }
                if (targetB != null) {
                    targetB.pointers.remove(pointerId);
                    targetB.action.accept(false);
                }

                log.info("on release " + x + ", " + y);
            }
        }

        // The second argument is the isDesktop flag; the listener routes raw events to the press
        // and release handlers above.
        this.rawListener = TetrisEventListener(o, isDesktop);

        inputManager.addRawInputListener(rawListener);

        // Add listeners
        inputManager.addListener(
            actionListener,
            "Rotate",
            "Down",
            "Left",
            "Right",
            "Down_Hard",
            CYCLE_CONTROL_SET
        )
    }

    override fun update(tpf: Float) {
        super.update(tpf)

        // Once the glass reports the game finished, nothing below runs, including the flying-cell
        // animation.
        if (glass.isFinished()) return;

        val now = System.currentTimeMillis();

        // The repeat runnable runs at most once per 10 ms, no matter how high the frame rate is.
        if (this.repeatableMoveFigureProcessed + 10 <= now) {
            this.repeatableMoveFigure.run();
            this.repeatableMoveFigureProcessed = now;
        }



        // The time and score labels refresh only on gravity ticks, e.g. once a second at a 1000 ms
        // interval and more often at faster levels.
        if (this.cmdProcessed + this.cmdIntervalTime <= now) {
            this.cmd.run();
            this.cmdProcessed = now;
            this.updateTime();
            this.updateScore();
        }

        // Update flying cells animation
        flyingCellsManager.updateFlyingCells(tpf)
    }

    override fun onDisable() {
        super.onDisable()
        // Input is removed first, so no event can reach the game while the rest is torn down.
        cleanupInput() // Remove input listeners when state is disabled

        // Clean up flying cells
        flyingCellsManager.cleanup()

        // Clean up high score preview window
        hideHighScorePreview()

        // Buttons are cleared on every exit path so a new game does not stack duplicates on
        // guiNode.
        clearButtons()

        // The top bar's Exit leaves without doFinishGame, so the floating figures come back here too
        stateManager.getState(TetrisFloatingFiguresState::class.java)?.isEnabled = floatingStateEnabled

        // remove glass node
        glassNode.detachAllChildren();
        // Detaching the children and then the node means a re-enable starts from an empty
        // glassNode that initGlass attaches again.
        glassNode.removeFromParent();

    }

    /**
     * Handed to Glass as onCreateFlyingCell; it forwards the glass cell and figure type to the
     * manager created in onEnable.
     */
    protected fun createFlyingCell(x: Int, y: Int, figureType: FigureType) {
        flyingCellsManager.createFlyingCell(x, y, figureType)
    }

}
