/*
 * Starts the game headless, waits for the main menu state and checks its button labels, two button
 * colors and that the floating-figures state is enabled behind the menu.
 */
package com.valmeza.tetris.ui

import com.valmeza.tetris.HeadlessTetris
import com.valmeza.tetris.common.TetrisGuiConstants
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState
import com.valmeza.tetris.ui.states.TetrisMainMenuState
import com.simsilica.lemur.component.TbtQuadBackgroundComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainMenuTest {

    @Test
    fun startShowsMainMenuWithItsButtons() {
        HeadlessTetris().use { t ->
            t.awaitState(TetrisMainMenuState::class.java)
            val buttons = t.buttons()
            // The keys are compared as a list, so the order in which buttons() returns them is
            // checked as well as the names.
            assertEquals(
                listOf("New Game", "Network Game", "High Scores", "Settings", "About", "Exit"),
                buttons.keys.toList()
            )
            fun color(text: String) = (buttons.getValue(text).background as TbtQuadBackgroundComponent).color
            assertEquals(TetrisGuiConstants.BUTTON_COLOR_BLUE, color("Settings"))
            assertEquals(TetrisGuiConstants.BUTTON_COLOR_GRAY, color("Exit"))
            assertTrue(t.onApp { t.ui.stateManager.getState(TetrisFloatingFiguresState::class.java).isEnabled })
        }
    }
}
