/*
 * Drives the settings, high-score and about screens of a headless game by clicking buttons by
 * their labels, then checks the scene, the labels and what reached the store. Two tests give their
 * store a name made from a random UUID, so each reads back only what it wrote. One reads it in a
 * second game run and the other through a fresh store after the run. The remaining tests start
 * HeadlessTetris with no store given. They check that leaving without Save stores nothing, that
 * high-score categories appear only for stored entries, and that link buttons add their URLs to
 * t.openedUrls.
 */
package com.valmeza.tetris.ui

import com.valmeza.common.store.JmeLocalStore
import com.valmeza.tetris.HeadlessTetris
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.highscore.HighScoreEntry
import com.valmeza.tetris.highscore.HighScoreTable
import com.valmeza.tetris.ui.controls.ControlSet
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState
import com.valmeza.tetris.ui.states.TetrisMainMenuState
import com.valmeza.tetris.ui.states.TetrisNewGameState
import com.valmeza.tetris.ui.states.TetrisPrivacyPolicyState
import com.valmeza.tetris.ui.states.TetrisSettingsState
import com.valmeza.tetris.ui.primitives.Circle
import com.jme3.scene.Geometry
import com.jme3.scene.VertexBuffer
import com.jme3.system.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class SettingsScreensTest {

    /**
     * Both tests that use it rely on two stores made with the same name reading the same saved
     * values.
     */
    private fun storeNamed(name: String) = JmeLocalStore(AppSettings(true), name)

    @Test
    fun savedSettingsAndLanguageOutliveARestart() {
        val prefs = "tetris.test.${UUID.randomUUID()}"
        HeadlessTetris(storeNamed(prefs)).use { t ->
            t.click("Settings")
            // Each setting's label shows its current value; clicking it and then an option changes
            // the value, as the later label "Startstufe: 3" shows.
            t.click("Start level: 0")
            t.click("Level 3")
            t.click("Floating figures: On")
            t.click("Off")
            // Turning floating figures off must take their node out of the root node at once,
            // before anything is saved.
            assertFalse(t.onApp { t.ui.rootNode.children.any { it.name == "floating_figures_node" } })
            t.click("Language: English")
            t.click("German")
            t.click("Save")
            // Save returns to the main menu, which must already be built in German.
            t.awaitState(TetrisMainMenuState::class.java)
            assertTrue(t.buttons().containsKey("Neues Spiel"))
        }
        // Second run on the same store: the German labels, level 3 and Off must come back without
        // any clicks.
        HeadlessTetris(storeNamed(prefs)).use { t ->
            t.click("Einstellungen")
            t.awaitState(TetrisSettingsState::class.java)
            assertTrue(t.buttons().keys.containsAll(listOf("Startstufe: 3", "Schwebende Figuren: Aus")))
            // The saved Off must also keep the floating figures' node out of the scene in the new
            // run.
            assertFalse(t.onApp { t.ui.rootNode.children.any { it.name == "floating_figures_node" } })
            t.click("Hauptmenü")
            t.click("Neues Spiel")
            t.awaitState(TetrisNewGameState::class.java)
            // The New Game screen must show the saved start level too.
            assertTrue(t.buttons().containsKey("Startstufe: 3"))
        }
    }

    @Test
    fun mainMenuLeavesSettingsWithoutSaving() {
        HeadlessTetris().use { t ->
            t.click("Settings")
            t.click("Start level: 0")
            t.click("Level 2")
            // Main Menu leaves without Save, so the picked level 2 must not reach the store under
            // tetris_default_level.
            t.click("Main Menu")
            t.awaitState(TetrisMainMenuState::class.java)
            assertEquals(null, t.store["tetris_default_level"])
        }
    }

    @Test
    fun chosenControlSetIsSaved() {
        val prefs = "tetris.test.${UUID.randomUUID()}"
        HeadlessTetris(storeNamed(prefs)).use { t ->
            t.click("Settings")
            t.click("Control Set: None (keyboard)")
            t.click("Standard")
            // Picking a control set shows a preview of its on-screen buttons before anything is
            // saved.
            assertTrue(t.onApp { t.ui.guiNode.children.any { it.name == "previewRotateButton" } })
            // each circle of the preview has a texture coordinate for each of its vertices
            val circles = t.onApp { t.ui.guiNode.descendantMatches(Geometry::class.java).map { it.mesh }.filterIsInstance<Circle>() }
            // isNotEmpty is needed because all() is true on an empty list.
            assertTrue(circles.isNotEmpty() && circles.all { it.getBuffer(VertexBuffer.Type.TexCoord).numElements == it.vertexCount })
            t.click("Save")
            t.awaitState(TetrisSettingsState::class.java)
            assertTrue(t.buttons().containsKey("Control Set: Standard"))
            // After saving, no preview node may stay in the GUI node.
            assertFalse(t.onApp { t.ui.guiNode.children.any { it.name?.startsWith("preview") == true } })
        }
        // Read through a fresh store after the run is closed; the control set is stored as the
        // enum's ordinal.
        assertEquals(ControlSet.STANDARD.ordinal, storeNamed(prefs)["tetris_control_set"])
    }

    @Test
    fun highScoreScreenListsCategoriesThatHaveEntries() {
        HeadlessTetris().use { t ->
            EnhancedHighScoreStore(t.store).saveHighScores(HighScoreTable().apply {
                addScore(HighScoreEntry(1234, 0, gameDurationMinutes = 10, usedAdvancedFigures = true, startingLevel = 2))
            })
            t.click("High Scores")
            t.click("Advanced - 10 min")
            // The entry must show as rank 1 with its score, start level and duration.
            assertTrue(t.labels().any { it.text.startsWith(" 1. ") && it.text.contains("1234  (level 2, 10 min)") })
            // With no standard-figure entries stored, no Standard category button may appear.
            assertFalse(t.buttons().keys.any { it.startsWith("Standard") })
        }
    }

    @Test
    fun aboutHandsLinksToTheUrlOpener() {
        HeadlessTetris().use { t ->
            t.click("About")
            t.click("itch.io")
            t.click("Privacy Policy")
            t.awaitState(TetrisPrivacyPolicyState::class.java)
            t.click("Open in browser")
            // The itch.io link is a fixed URL, while the privacy policy URL is read from the
            // current messages; both clicks must be recorded, in that order.
            assertEquals(
                listOf("https://games-studio.example/tetris5min", t.onApp { t.ui.msgs.privacyPolicyUrl }),
                t.openedUrls
            )
        }
    }
}
