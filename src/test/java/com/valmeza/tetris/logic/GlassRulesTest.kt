/*
 * Checks Glass rules on a glass of 11 columns and 20 rows, with row 0 at the bottom. The tests
 * cover line clearing and base scores, game over, blocked moves, moves before the first figure and
 * wall kicks. They then check NewScoreManager combos and LevelTimingBlock levels and tick times.
 */
package com.valmeza.tetris.logic

import com.valmeza.tetris.logic.dto.MoveFigureResult
import com.valmeza.tetris.logic.dto.ScoreIncrement
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.score.NewScoreManager
import com.valmeza.tetris.ui.LevelTimingBlock
import com.valmeza.tetris.ui.states.TetrisGameStateBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GlassRulesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets an empty glass.
     */
    private val glass = Glass(11, 20, 0, DefGlassSizes.loadFigures(false))

    /** A vertical hero (shape 1) dropped into column 0, the other cells of [rows] filled. */
    private fun dropHeroInto(rows: Map<Int, IntRange>): MoveFigureResult {
        // Fills the listed cells of each row with TEEWEE and leaves column 0 free for the vertical
        // hero, which covers four rows there.
        rows.forEach { (y, xs) -> xs.forEach { glass.currentStack[y][it] = GlassCell(FigureType.TEEWEE) } }
        glass.figure = FigureState(FigureType.HERO, 1, Coo(0, 10))
        return glass.moveGlassFigureDownHard()
    }

    @Test
    fun severalFullLinesClearTogetherAndRowsAboveMoveDown() {
        // Rows 0 and 1 become full, row 2 lacks column 10, and row 3 holds only the hero. Two
        // lines clear, for a base score of 300.
        val result = dropHeroInto(mapOf(0 to 1..10, 1 to 1..10, 2 to 1..9, 5 to 3..3))
        assertEquals(MoveFigureResult.SHRINKING, result)
        assertEquals(300L, glass.lastBaseScoreIncrement)
        // old row 2 (hero in column 0 and 1..9) is now row 0, old row 3 (hero only) row 1
        assertEquals((0..9).toList(), glass.currentStack[0].indices.filter { !glass.currentStack[0][it].isEmpty() })
        assertEquals(listOf(0), glass.currentStack[1].indices.filter { !glass.currentStack[1][it].isEmpty() })
        // The single cell of old row 5 drops two rows to row 3.
        assertTrue(!glass.currentStack[3][3].isEmpty())
    }

    @Test
    fun fourLinesClearTheGlass() {
        assertEquals(MoveFigureResult.SHRINKING, dropHeroInto((0..3).associateWith { 1..10 }))
        // Four full lines give a base of 800 and leave the glass empty.
        assertEquals(800L, glass.lastBaseScoreIncrement)
        assertTrue(glass.currentStack.all { row -> row.all { it.isEmpty() } })
    }

    @Test
    fun figureLockedAboveTheTopEndsTheGame() {
        (0 until 20).forEach { glass.currentStack[it][4] = GlassCell(FigureType.TEEWEE) }
        // Column 4 is filled to the top, so the hero at y 20 cannot move down, and locking it
        // there gives OVER.
        glass.figure = FigureState(FigureType.HERO, 1, Coo(4, 20))
        assertEquals(MoveFigureResult.OVER, glass.moveGlassFigure(TetrisGameStateBase.MOVE_DOWN))
    }

    @Test
    fun blockedSideMoveKeepsTheFigureAndBlockedDownMoveLocksIt() {
        glass.figure = FigureState(FigureType.HERO, 1, Coo(0, 0))
        // A move left from column 0 is blocked: the result is MOVING and the position stays the
        // same.
        assertEquals(MoveFigureResult.MOVING, glass.moveGlassFigure(TetrisGameStateBase.MOVE_LEFT))
        assertEquals(Coo(0, 0), glass.figure.position)
        // A move down from row 0 locks the figure: FITTED, with four rows of column 0 filled.
        assertEquals(MoveFigureResult.FITTED, glass.moveGlassFigure(TetrisGameStateBase.MOVE_DOWN))
        assertEquals(4, glass.currentStack.count { !it[0].isEmpty() })
    }

    @Test
    fun rotateAndDropAreIgnoredBeforeTheFirstFigure() {
        // Before any figure the type is NOT_SET, and rotate and hard drop report MOVING.
        assertEquals(FigureType.NOT_SET, glass.figure.type)
        assertEquals(MoveFigureResult.MOVING, glass.rotateFigure())
        assertEquals(MoveFigureResult.MOVING, glass.moveGlassFigureDownHard())
    }

    @Test
    fun rotationNextToTheWallKicksTheFigureBack() {
        glass.figure = FigureState(FigureType.HERO, 1, Coo(9, 5))
        glass.rotateFigure()
        assertEquals(0, glass.figure.shapeIdx)
        // Rotating to the horizontal shape 0 at column 9 would leave the glass, so the figure is
        // pushed back to column 7.
        assertEquals(Coo(7, 5), glass.figure.position)
    }

    @Test
    fun comboBonusIsTheSmallestClearOfTheComboAndEndsWithAnEmptyPlacement() {
        val scores = NewScoreManager()
        // Trace: 2 lines give 300 with no bonus. 1 line gives 100 plus a bonus of 100, the
        // smallest clear of the combo. 4 lines give 800 plus a bonus of 100. A placement without
        // lines ends the combo, so the next 4 lines get no bonus, and a figure adds 10, for 2210
        // in all.
        assertEquals(ScoreIncrement(300, 0), scores.addScoreForLinesDetailed(2))
        assertEquals(ScoreIncrement(100, 100), scores.addScoreForLinesDetailed(1))
        assertEquals(ScoreIncrement(800, 100), scores.addScoreForLinesDetailed(4))
        scores.onFigurePlacedNoLines()
        assertEquals(ScoreIncrement(800, 0), scores.addScoreForLinesDetailed(4))
        scores.addScoreForFigure()
        assertEquals(300L + 200 + 900 + 800 + 10, scores.getCurrentScore())
    }

    @Test
    fun levelRisesEachMinuteFromTheStartingLevelAndTicksShorten() {
        val timing = LevelTimingBlock(2)
        assertEquals(2, timing.getLevel(0))
        // The starting level 2 plus two whole minutes at 125 s gives 4; at 13 minutes the level is
        // 13, not 15.
        assertEquals(4, timing.getLevel(125_000))
        assertEquals(13, timing.getLevel(13 * 60_000L))
        // Tick times for levels 0 to 2 are 1000, 900 and 810 ms, each 90% of the one before.
        assertEquals(listOf(1000L, 900L, 810L), (0..2).map { timing.levels.getValue(it).tickTime })
    }
}
