/*
 * Checks EnhancedHighScoreStore and the local stores under it. Each configuration, by duration and
 * figure set, is saved under its own key, and all keys merge on load. Tampered or unsigned data
 * reads as empty, and a table keeps its best thirty. Stores keep value types and give the default
 * for a value of another type. Every test instance uses a preferences name with a random UUID, so
 * runs share no data.
 */
package com.valmeza.tetris.highscore

import com.valmeza.common.store.FileBasedLocalStore
import com.valmeza.common.store.JmeLocalStore
import com.valmeza.common.store.TestLocalStore
import com.jme3.system.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class HighScoreStoreRulesTest {

    private val prefs = "tetris.test.${UUID.randomUUID()}"
    private val store = JmeLocalStore(AppSettings(true), prefs)
    private val highScores = EnhancedHighScoreStore(store)

    private fun entry(score: Long, minutes: Int = 5, advanced: Boolean = false) =
        HighScoreEntry(score, 0, gameDurationMinutes = minutes, usedAdvancedFigures = advanced)

    @Test
    fun eachConfigurationKeepsItsOwnKeyAndSavingOneLeavesTheOthers() {
        // Saving splits the table by configuration; the second save, holding only a 5-minute
        // entry, replaces that key alone.
        highScores.saveHighScores(HighScoreTable().apply { addScore(entry(100)); addScore(entry(200, 10, true)) })
        highScores.saveHighScores(HighScoreTable().apply { addScore(entry(300)) })
        assertEquals(listOf(300L), highScores.loadHighScoresForConfiguration(5, false).entries.map { it.score })
        assertEquals(listOf(200L), highScores.loadHighScoresForConfiguration(10, true).entries.map { it.score })
        // Keys follow "tetris_enhanced_high_scores_<minutes>min_<advanced|standard>", and each
        // value is a String.
        assertTrue(store["tetris_enhanced_high_scores_10min_advanced"] is String)
        // saved to the preferences, so a fresh store reads them back
        val reloaded = EnhancedHighScoreStore(JmeLocalStore(AppSettings(true), prefs))
        // The merged load is ordered by score, highest first: 300, then 200.
        assertEquals(listOf(300L, 200L), reloaded.loadHighScores().entries.map { it.score })
    }

    @Test
    fun mergedTablesKeepEveryConfigurationsEntries() {
        highScores.saveHighScores(HighScoreTable().apply { (1..30L).forEach { addScore(entry(100 * it)) } })
        highScores.saveHighScores(HighScoreTable().apply { addScore(entry(1, 10)) })
        // Thirty entries plus one give 31, so merging does not cut to thirty.
        assertEquals(31, highScores.loadHighScores().entries.size)
        // The standard load includes the 10-minute entry of score 1, last in descending order.
        assertEquals(1L, highScores.loadStandardHighScores().entries.last().score)
    }

    @Test
    fun tamperedDataFailsItsChecksumAndReadsAsEmpty() {
        highScores.saveHighScores(HighScoreTable().apply { addScore(entry(100)) })
        val key = "tetris_enhanced_high_scores_5min_standard"
        // A stored value reads "<Base64 data>.<checksum>".
        val (data, checksum) = (store[key] as String).split(".")
        // The score text inside the decoded data changes while the old checksum is kept, so the
        // load must come back empty.
        val forged = String(java.util.Base64.getDecoder().decode(data)).replace("100", "999")
        store.put(key, java.util.Base64.getEncoder().encodeToString(forged.toByteArray()) + "." + checksum)
        assertTrue(highScores.loadHighScoresForConfiguration(5, false).entries.isEmpty())
        // A value without the "." separator also reads as empty.
        store.put(key, "no checksum")
        assertTrue(highScores.loadHighScoresForConfiguration(5, false).entries.isEmpty())
    }

    @Test
    fun tableKeepsTheBestThirtyInDescendingOrder() {
        val table = HighScoreTable()
        (1..31L).shuffled().forEach { table.addScore(entry(it)) }
        // Scores 1 to 31 added in random order leave 31 down to 2: the lowest is dropped, and the
        // order does not depend on insertion.
        assertEquals((31L downTo 2L).toList(), table.entries.map { it.score })
    }

    @Test
    fun jmeLocalStoreKeepsValueTypesAcrossASave() {
        store.put("int", 7)
        store.put("flag", true)
        store.put("text", "seven")
        store.put("gone", 1)
        store.delete("gone")
        store.save()
        val reloaded = JmeLocalStore(AppSettings(true), prefs)
        assertEquals(7, reloaded["int"])
        assertEquals(true, reloaded["flag"])
        assertEquals("seven", reloaded["text"])
        assertEquals(null, reloaded["gone"])
    }

    @Test
    fun storesGiveTheDefaultForAValueOfAnotherType() {
        val file = java.io.File.createTempFile("settings", ".json").apply { deleteOnExit() }
        FileBasedLocalStore().apply { init(file.path); put("small", 5L); save() }
        val small: Long = FileBasedLocalStore().apply { init(file.path) }.getOr("small", 0L)
        // The file store gives the default 0 for the Long 5 once it is saved and reloaded.
        assertEquals(0L, small)
        val text: Int = TestLocalStore().apply { put("n", 1000) }.getOr("n", 0)
        // TestLocalStore also gives the default for the stored 1000.
        assertEquals(0, text)
    }
}
