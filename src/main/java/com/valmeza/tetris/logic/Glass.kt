package com.valmeza.tetris.logic

import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.logic.dto.MoveFigureResult
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureShape
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.logic.figure.provider.FigureProvider
import com.valmeza.tetris.logic.figure.provider.RandomFigureProvider
import com.valmeza.tetris.score.ScoreManager
import com.valmeza.tetris.score.ScoreManagerFactory
import com.valmeza.tetris.ui.LevelTimingBlock
import com.valmeza.tetris.ui.drawer.GlassDrawer
import com.valmeza.tetris.ui.states.TetrisGameStateBase
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Glass(
    val width: Int,
    val height: Int,
    private val startingLevel: Int,
    val figures: List<FigureThe>,
    private val levelDuration: Long = DefGlassSizes.LEVEL_DURATION,
    private val figureProvider: FigureProvider = RandomFigureProvider(
        figures,
        width,
        height
    ),
    private val scoreManager: ScoreManager = ScoreManagerFactory.createScoreManager(),
    private val onCreateFlyingCell: ((Int, Int, FigureType) -> Unit)? = null
) {

    var level = 0

    /**
     * Setting startTime also resets endTime to the same value, so isFinished() turns false until
     * endTime is later set past it.
     */
    var startTime: Long = 0
        set(value) {
            endTime = value
            field = value
        }

    var endTime: Long = 0

    // Game duration in seconds - used for time-based scoring
    var gameDurationSeconds: Int = 300 // Default: 5 minutes

    val log: Logger = LoggerFactory.getLogger(Glass::class.java)

    var drawPreview = true
    var drawGrid = true
    var debugNextFigures = false
    var nextFiguresCount: Int = AppConstants.DEFAULT_NEXT_FIGURES_COUNT

    private val nextFigures = ConcurrentLinkedQueue<FigureState>()
    private val minFiguresInQueue = AppConstants.DEFAULT_MIN_FIGURES_IN_QUEUE

    /**
     * Placeholder with NOT_SET type, parked at row height just above the top row; moveGlassFigure
     * ignores it until nextFigure() replaces it.
     */
    var figure = FigureState(FigureType.NOT_SET, 0, Coo(width / 2 - 2, height))
    var state = GlassState.FALLING
    val timing = LevelTimingBlock(startingLevel, levelDuration)

    /**
     * Indexed [y][x] with row 0 at the bottom: clearing a line copies each higher row one index
     * down.
     */
    var currentStack = Array<Array<GlassCell>>(height) { Array<GlassCell>(width) { GlassCell.EMPTY } }

    val theFigures = mutableMapOf<FigureType, FigureThe>()

    /**
     * Property initializers and init blocks run in textual order, so this block must stay below
     * the nextFigures declaration.
     */
    init {
        refillNextFigures()
    }

    init {
        initFigures()
    }

    fun initFigures() {
        for (f in figures)
            theFigures[f.type] = f
    }

    /**
     * Refills the queue of upcoming figures to ensure there are always enough available.
     * Figure creation is delegated to the [figureProvider].
     */
    @Synchronized
    private fun refillNextFigures() {
        log.debug("refill next figures: size: {} min: {}", nextFigures.size, minFiguresInQueue)
        if (nextFigures.size < minFiguresInQueue) {

            // A small shortfall still requests at least DEFAULT_FIGURES_TO_PROVIDE figures from
            // the provider.
            val count = (minFiguresInQueue - nextFigures.size).coerceAtLeast(AppConstants.DEFAULT_FIGURES_TO_PROVIDE)
            log.info(
                "refill next figures, needed: {} (current size is; {}, min allowed: {})",
                count,
                nextFigures.size,
                minFiguresInQueue
            )
            figureProvider.provideFigures(count) { figures ->
                log.info("figure provider, came figure size: {}", figures.size)
                nextFigures.addAll(figures)
            }
        }
    }

    /**
     * True only once endTime has been set after startTime; equal values, as right after setting
     * startTime, count as running.
     */
    fun isFinished() = endTime > startTime

    /**
     * While running this measures up to now(); once finished the elapsed time is frozen at
     * endTime.
     */
    fun inGameTime(): Long =
        (if (isFinished()) endTime else now()) - startTime

    // Calculate time-based score (capped at game duration)
    fun timescore(): Long {
        val elapsedSeconds = inGameTime() / 1000

        // Caps scoring time at gameDurationSeconds, e.g. 400 s played with the 300 s default
        // scores as 300 s.
        val effectiveSeconds = min(elapsedSeconds, gameDurationSeconds.toLong())

        return scoreManager.calculateTimeScore(effectiveSeconds)
    }

    // Total score includes both time-based score and the score manager's score
    val currentScore: Long
        get() = scoreManager.getCurrentScore() + timescore()

    // Last awarded score increment
    var lastScoreIncrement: Long = 0
    var lastBaseScoreIncrement: Long = 0
    var lastComboBonus: Long = 0

    /**
     * Adds a score increment manually.
     */
    fun addScore(score: Long) {
        scoreManager.addScore(score)
    }

    /**
     * Adds score for cleared lines using the configured scoring strategy.
     * The scoring logic is delegated to the [scoreManager].
     */
    fun addScoreForLines(lines: Int) {
        // Keeps the total, base and combo parts of the latest clear in the last* fields.
        val scoreIncrement = scoreManager.addScoreForLinesDetailed(lines)
        lastScoreIncrement = scoreIncrement.total
        lastBaseScoreIncrement = scoreIncrement.baseScore
        lastComboBonus = scoreIncrement.comboBonus

        log.info(
            "Lines cleared: {}, Score awarded: {} (base: {}, combo: {}), Score manager: {}",
            lines,
            scoreIncrement.total,
            scoreIncrement.baseScore,
            scoreIncrement.comboBonus,
            scoreManager.getName()
        )
    }
    
    /**
     * Gets score for lines without adding it to the current score,
     * using a new score manager instance from the factory.
     */
    fun getScoreForLines(lines: Int): Long {
        // Scores against a separate manager from the factory, so this glass's scoreManager is not
        // touched.
        return ScoreManagerFactory.createScoreManager().addScoreForLines(lines)
    }

    fun isLineWoHoles(y: Int): Boolean {
        for (x in 0 until width) {
            if (currentStack[y][x].isEmpty())
                return false
        }
        return true
    }

    /**
     * Creates a new figure state from the provider.
     *
     * @return a new [FigureState] instance
     */
    @Deprecated("Use figureProvider instead", ReplaceWith("figureProvider.provideFigures(1).first()"))
    private fun newFigureState(): FigureState {
        return figureProvider.provideFigures(1).first()
    }

    /**
     * Activates the next figure in the sequence.
     * Maintains the queue of upcoming figures.
     * Thread-safe implementation.
     */
    @Synchronized
    fun nextFigure(): Boolean {
        log.debug("next figure")

        // firstly refill if needed
        refillNextFigures()

        // Empty when the provider has not delivered yet; the current figure is left unchanged and
        // false is returned.
        if (nextFigures.isEmpty()) {
            log.error("no more figures in queue, yet")
            return false
        }

        val nextFigure = nextFigures.poll()
        figure = nextFigure
        log.debug("next figure, figure: $nextFigure")

        // Refill the queue after popping to keep it full
        refillNextFigures()

        return true
    }
    
    /**
     * Returns the figure state at the specified position in the queue.
     * Position 0 is the very next figure after current figure.
     * Thread-safe implementation.
     *
     * @param index the position in queue (0-based)
     * @return the figure state, or null if index is out of bounds
     */
    @Synchronized
    fun getNextFigureAt(index: Int): FigureState? {
        log.debug("getNextFigureAt {}", index)
        
        // Ensure queue is properly filled before accessing
        refillNextFigures()
        
        // Convert queue to list for indexed access
        val figuresList = nextFigures.toList()
        
        // The index is into a snapshot of the queue; past its end the result is null, not an
        // exception.
        return if (figuresList.size > index) {
            figuresList[index]
        } else {
            null
        }
    }


    fun isFittable(shape: FigureShape, pos: Coo, offset: Coo): Boolean {
        var fit = true
        // Cells above the top (cy >= height) count as fitting, so a figure may hang partly above
        // the glass; only side walls, the floor and occupied cells block.
        GlassDrawer.iterateOverShape(shape) { c: Coo, v: Boolean ->
            if (!fit) return@iterateOverShape // already doesn't fit; do nothing
            if (!v) return@iterateOverShape

            val cx = c.x + pos.x + offset.x
            val cy = c.y + pos.y + offset.y

            if (cx < 0 || cx >= width)
                fit = false

            if (cy < 0)
                fit = false

            // Stops before indexing currentStack with an out-of-range cx.
            if (!fit) return@iterateOverShape

            if ( cy < currentStack.size && !currentStack[cy][cx].isEmpty())
                fit = false
        }
        return fit
    }

    fun rotateFigure(): MoveFigureResult {
        // No figure is active yet, so rotation is ignored, as in moveGlassFigure.
        if (figure.type == FigureType.NOT_SET) {
            return MoveFigureResult.MOVING
        }
        val f = theFigures[figure.type]!!
        val newShapeIdx = (figure.shapeIdx + 1) % f.shapes.size
        val newShape = f.shapes[newShapeIdx]

        // Wall kick: try the rotated shape in place, then one and two steps left, then one and two
        // steps right; the first that fits wins.
        var offset: Coo = TetrisGameStateBase.MOVE_NONE
        var fit = isFittable(newShape, figure.position, offset)

        if (!fit) {
            offset = TetrisGameStateBase.MOVE_LEFT
            fit = isFittable(newShape, figure.position, offset)
            if (!fit) {
                offset += TetrisGameStateBase.MOVE_LEFT
                fit = isFittable(newShape, figure.position, offset)
            }
        }

        if (!fit) {
            offset = TetrisGameStateBase.MOVE_RIGHT
            fit = isFittable(newShape, figure.position, offset)
            if (!fit) {
                offset += TetrisGameStateBase.MOVE_RIGHT
                fit = isFittable(newShape, figure.position, offset)
            }
        }

        // If no offset fits, the rotation is dropped and the figure stays as it was; the result is
        // MOVING either way.
        if (fit) {
            figure.shapeIdx = newShapeIdx
            moveGlassFigure(offset)
        }

        return MoveFigureResult.MOVING
    }

    fun moveGlassFigureDownHard(): MoveFigureResult {

        // No figure is active yet, so the drop is ignored, as in moveGlassFigure.
        if (figure.type == FigureType.NOT_SET) {
            return MoveFigureResult.MOVING
        }
        val pos = figure.position
        val f = theFigures[figure.type]!!
        val shape = f.shapes[figure.shapeIdx]

        // move figure down until it stops
        var off = Coo(0, 0)
        // Steps off down until the shape collides, then backs up one. E.g. fits at 0, -1, -2 but
        // not -3: the loop ends at -3 and the figure moves by -2.
        while (true) {
            if (!isFittable(shape, pos, off))
                break

            off = Coo(off.x, off.y - 1)
        }

        off = Coo(off.x, off.y + 1)

        figure.position += off

        // A hard drop always locks the figure, with no further chance to slide.
        return fixFigureInGlassAndCreateNewOne()
    }

    fun moveGlassFigure(offset: Coo): MoveFigureResult {

        val pos = figure.position
        log.debug(
            "glass figure, pos: {} type: {} shapeIdx: {} offset: {}", pos, figure.type,
            figure.shapeIdx, offset
        )

        // No figure is active yet, so movement is ignored.
        if (figure.type == FigureType.NOT_SET) {
            return MoveFigureResult.MOVING
        }

        log.debug("theFigures.size: {}", theFigures.size)

        val f = theFigures[figure.type]!!
        val shape = f.shapes[figure.shapeIdx]

        if (isFittable(shape, pos, offset)) {
            figure.position = pos + offset
            return MoveFigureResult.MOVING
        }

        // Only a blocked downward move locks the figure; blocked side moves are ignored.
        if (offset == TetrisGameStateBase.MOVE_DOWN) {
            log.info("move down")
            return fixFigureInGlassAndCreateNewOne()
        }

        return MoveFigureResult.MOVING
    }

    protected fun fixFigureInGlassAndCreateNewOne(): MoveFigureResult {

        // fixate figure
        val f = theFigures[figure.type]!!
        val shape = f.shapes[figure.shapeIdx]
        val pos = figure.position
        var over = false
        GlassDrawer.iterateOverShape(shape) { coo: Coo, fill: Boolean ->
            if (fill) {
                val tx = coo.x + pos.x
                val ty = coo.y + pos.y

                // Cells at or above height are not stored and any such cell yields OVER, though
                // the figure's cells inside the glass are still written.
                if (ty < currentStack.size)
                    currentStack[ty][tx] = GlassCell(f.type)
                else
                    over = true
            }
        }

        // Award points for placing a figure
        scoreManager.addScoreForFigure()

        // Placement points were already added above, even when the result is OVER.
        if (over)
            return MoveFigureResult.OVER

        // Full lines are checked only after a figure is locked entirely inside the glass.
        return makeGlassCuttingDown()
    }

    protected fun makeGlassCuttingDown(): MoveFigureResult {

        // if there aren't woHoles cuttingLines we stop here
        // check lines 
        val cuttingLines = mutableListOf<Int>()
        for (y in 0 until height)
            if (isLineWoHoles(y))
                cuttingLines.add(y)

        // Update score based on cleared lines
        if (cuttingLines.isEmpty()) {
            // Line not completed - reset combo streak
            log.info("Figure placed, no lines cleared - resetting combo (Score manager: {})", scoreManager.getName())
            scoreManager.onFigurePlacedNoLines()
            // Only the total is reset; lastBaseScoreIncrement and lastComboBonus keep their
            // previous values.
            lastScoreIncrement = 0
            return MoveFigureResult.FITTED
        }

        // cutting lines from top to bottom
        cuttingLines.sortDescending()

        log.debug("cutting down lines: {}", cuttingLines)

        // First pass: create flying cells for all filled cells before shifting
        for (y in cuttingLines) {
            // Runs before shifting, which overwrites these rows, so listeners get the cells'
            // pre-clear positions.
            for (x in 0 until width) {
                val cell = currentStack[y][x]
                if (!cell.isEmpty()) {
                    // Notify about the flying cell creation
                    if (onCreateFlyingCell != null) {
                        onCreateFlyingCell.invoke(x, y, cell.type)
                        log.debug("Created flying cell at ({}, {}) with type {}", x, y, cell.type)
                    }
                }
            }
        }

        // Second pass: cut down lines from top to bottom (so the indices of lower lines stay valid)
        for (y in cuttingLines) {
            // cut particular line

            var y0 = y
            // Every row above y moves down one and the top row becomes EMPTY. E.g. cutting [5, 2]:
            // row 6 goes to 5, and row 2 is still the original row 2 when its turn comes.
            while (y0 < height) {
                val y1 = y0 + 1
                for (x in 0 until width) {
                    currentStack[y0][x] = if (y1 >= height) GlassCell.EMPTY else currentStack[y1][x]
                }

                y0++
            }
        }

        // award score points for cut cutting lines
        addScoreForLines(cuttingLines.size)

        return MoveFigureResult.SHRINKING
    }

    protected fun now(): Long = System.currentTimeMillis()

    companion object {
        const val POINTS_PER_FIGURE = 5
        const val POINTS_PER_SECOND = 1

        val scores4lines = mapOf(
            0 to 0,
            1 to 100,
            2 to 300,
            3 to 700,
            4 to 1500
        )
    }
}
