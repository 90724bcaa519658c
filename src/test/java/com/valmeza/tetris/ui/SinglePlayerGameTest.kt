/*
 * Plays a short single-player game headless through key presses and an on-screen button, checking
 * moves, rotation, locking, a cleared line and the score after each. It then moves the game's
 * start time back so the five minutes run out. Once over, it checks the saved high score, the
 * game-over labels and that returning to the menu removes the game state and its buttons. A second
 * test leaves through the top bar's Exit and checks that nothing is saved. It also checks that the
 * floating figures are off during play and back on in the menu.
 */
package com.valmeza.tetris.ui

import com.valmeza.tetris.HeadlessTetris
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.logic.GlassCell
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.ui.controls.ControlSet
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState
import com.valmeza.tetris.ui.states.TetrisGameOverState
import com.valmeza.tetris.ui.states.TetrisGameState
import com.valmeza.tetris.ui.states.TetrisMainMenuState
import com.jme3.input.KeyInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SinglePlayerGameTest {

    @Test
    fun gameFromNewGameScreenIsPlayedAndEndsWithSavedHighScore() {
        HeadlessTetris().use { t ->
            t.store.put("tetris_control_set", ControlSet.STANDARD.ordinal)
            t.click("New Game")
            t.click("Start")
            val game = t.awaitState(TetrisGameState::class.java)
            val glass = game.glass
            fun press(code: Int) { t.key(code); t.key(code, false) }
            // Leaves out the time part of the score, so the checks below stay exact however long
            // the run takes.
            fun scoreWithoutTime() = t.onApp { glass.currentScore - glass.timescore() }

            val x0 = t.onApp { glass.figure.position.x }
            press(KeyInput.KEY_LEFT)
            t.await("move left") { glass.figure.position.x == x0 - 1 }
            // Calls the on-screen button's action directly, true for pressed and then false for
            // released, as the key presses do.
            t.onApp { game.buttons.first { it.name == "rightButton" }.action.accept(true) }
            t.onApp { game.buttons.first { it.name == "rightButton" }.action.accept(false) }
            t.await("on-screen right") { glass.figure.position.x == x0 }
            val (type, idx) = t.onApp { glass.figure.type to glass.figure.shapeIdx }
            press(KeyInput.KEY_UP)
            // Rotation moves to the next shape index and wraps: with 4 shapes, index 3 goes to 0.
            t.await("rotation") { glass.figure.shapeIdx == (idx + 1) % glass.theFigures.getValue(type).shapes.size }
            press(KeyInput.KEY_SPACE)
            // Space drops the figure; it counts as locked once the stack holds 4 filled cells.
            t.await("figure locked") { glass.currentStack.sumOf { row -> row.count { !it.isEmpty() } } == 4 }
            // The first drop alone is worth 10.
            assertEquals(10L, scoreWithoutTime())

            // The bottom row is full but for the cells under the falling figure's lowest row.
            t.onApp {
                // Emptying the stack first removes the locked figure, so only the row built here
                // can be cleared.
                glass.currentStack.forEach { it.fill(GlassCell.EMPTY) }
                val shape = glass.theFigures.getValue(glass.figure.type).shapes[glass.figure.shapeIdx].shape
                val holes = shape[0].indices.filter { shape[0][it] }.map { it + glass.figure.position.x }
                (0 until glass.width).filter { it !in holes }.forEach { glass.currentStack[0][it] = GlassCell(FigureType.A_PLUS) }
            }
            press(KeyInput.KEY_SPACE)
            t.await("line cleared") { glass.lastBaseScoreIncrement == 100L }
            // 10 for the first drop, 10 for this one and 100 for the cleared line make 120.
            assertEquals(120L, scoreWithoutTime())
            // The cleared row's A_PLUS cells must all be gone from the bottom row.
            assertTrue(t.onApp { glass.currentStack[0].count { it.type == FigureType.A_PLUS } } == 0)

            // Moves the start back by five minutes and one second, so the five-minute game is over
            // by the next check.
            t.onApp { glass.startTime = System.currentTimeMillis() - 5 * 60_000 - 1000 }
            t.awaitState(TetrisGameOverState::class.java)
            val saved = EnhancedHighScoreStore(t.store).loadHighScoresForConfiguration(5, false).entries
            // The stored score is 720: the 120 from play plus 600 of time score.
            assertEquals(listOf(120L + 600L), saved.map { it.score })
            assertTrue(t.labels().any { it.text == "★ New record! ★" })
            assertTrue(t.labels().any { it.text.startsWith("★ 1. ") && it.text.contains(": 720 ") })

            t.click("Main Menu")
            t.awaitState(TetrisMainMenuState::class.java)
            assertNull(t.state(TetrisGameState::class.java))
            // Every GUI node whose name contains Button must be gone once the menu is back.
            assertEquals(emptyList<String>(), t.onApp { t.ui.guiNode.children.mapNotNull { it.name }.filter { it.contains("Button") } })
        }
    }

    @Test
    fun topBarExitReturnsToTheMenuWithoutSaving() {
        HeadlessTetris().use { t ->
            t.click("New Game")
            t.click("Start")
            t.awaitState(TetrisGameState::class.java)
            // The floating figures are off while a game runs and must come back with the menu.
            assertFalse(t.state(TetrisFloatingFiguresState::class.java)!!.isEnabled)
            t.click("Exit")
            t.awaitState(TetrisMainMenuState::class.java)
            assertTrue(t.state(TetrisFloatingFiguresState::class.java)!!.isEnabled)
            // Leaving through Exit must store no high score.
            assertTrue(EnhancedHighScoreStore(t.store).loadHighScores().entries.isEmpty())
        }
    }
}
