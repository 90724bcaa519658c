/*
 * Shows saved high scores as a main window of category buttons, and each button opens its own
 * hidden window with one ranked page of scores. onEnable builds the store and the main window.
 * displayCategorySelection then creates one category window for each duration and figures mode
 * that has entries, filling it through displayHighScoresForCategory and displayHighScoreTable. A
 * category key of the form scores_<systemType>_<minutes>_<standard|advanced> ties together the
 * page map, the window map and the parsing in refreshCategoryWindow. The arrow buttons change the
 * stored page and call refreshCategoryWindow, which rebuilds that window from its key and shows
 * only that window.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.common.TetrisGuiConstants
import com.valmeza.tetris.common.TetrisUtils
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.highscore.HighScoreStore
import com.valmeza.tetris.highscore.HighScoreTable
import com.simsilica.lemur.Container
import com.simsilica.lemur.HAlignment
import com.simsilica.lemur.component.TbtQuadBackgroundComponent
import java.util.Date
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** High score display state showing top scores grouped by game duration categories. */
class TetrisHighScoreState : TetrisBaseState() {

    companion object {
        val log: Logger = LoggerFactory.getLogger(javaClass)

        /**
         * Rows per page, so page p shows ranks p*10+1 to p*10+10.
         */
        const val MAX_DISPLAYED_SCORES = 10
        /**
         * Caps forward paging. The right arrow is enabled only while the page is below TOTAL_PAGES
         * - 1, so with 3 pages at most the first 30 entries can be reached, even if the table
         * holds more.
         */
        const val TOTAL_PAGES = 3

        // UI element IDs
        const val MAIN_WINDOW = "main_window"
        const val CLASSIC_WINDOW = "classic_window"
        const val ENHANCED_WINDOW = "enhanced_window"
    }

    private lateinit var classicHighScoreStore: HighScoreStore
    private lateinit var enhancedHighScoreStore: HighScoreStore

    /**
     * Holds the zero-based page for each category key. An entry outlives rebuilds of its window,
     * so a refresh keeps the chosen page.
     */
    private val categoryCurrentPage = mutableMapOf<String, Int>() // Category -> current page
    /**
     * Filled only in displayCategorySelection; refreshCategoryWindow does nothing for a key that
     * is missing here.
     */
    private val categoryWindows = mutableMapOf<String, Container>() // Category windows for refresh

    /**
     * The store must exist before displayCategorySelection reads it. The category buttons are
     * added before the main menu button, so that button sits last in the window.
     */
    override fun onEnable() {
        // Start with enhanced high score store (default)
        enhancedHighScoreStore = EnhancedHighScoreStore(localStore)

        // Create window for high scores with "High Score" as title
        val window = getOrCreateWindow(MAIN_WINDOW, msgs.highScore)

        // Show category selection directly with enhanced system
        displayCategorySelection(window, enhancedHighScoreStore, "enhanced")

        // Add main menu button
        setButtonGray(addButton(window, msgs.mainMenu) { onMainMenu() })

        center(window)

        // Set content description
        updateContentDescription(msgs.mainMenu)
    }

    private fun displayCategorySelection(
        window: Container,
        highScoreStore: HighScoreStore,
        systemType: String,
    ) {
        try {
            addLabel(window, msgs.selectHighScoreCategory)

            // Stays false only if the standard and advanced tables are empty for every duration,
            // and then the no-scores label is added.
            var hasAnyScores = false

            // Show all game durations that have scores
            // Whole minutes, used both for the store lookup and inside the category key.
            for (durationMinutes in TetrisNewGameState.GAME_DURATIONS) {

                // Check if standard scores exist for this duration
                val standardTable = highScoreStore.loadHighScoresForConfiguration(durationMinutes, false)
                if (standardTable.entries.isNotEmpty()) {
                    hasAnyScores = true
                    val categoryTitle =
                        String.format(
                            "%s - %d %s",
                            msgs.standardFiguresHighScores,
                            durationMinutes,
                            msgs.minutes,
                        )
                    // Must match the key built in displayHighScoresForCategory, because this key
                    // indexes both maps and is split on underscores in refreshCategoryWindow.
                    val categoryId = "scores_${systemType}_${durationMinutes}_standard"
                    val categoryWindow = createHiddenWindow(categoryId, msgs.highScore)
                    categoryWindows[categoryId] = categoryWindow
                    displayHighScoresForCategory(categoryWindow, durationMinutes, false, highScoreStore, systemType)
                    // The back button hides all windows and shows the captured main window again.
                    setButtonGray(addButton(categoryWindow, msgs.back) { hideAll(); show(window) })
                    center(categoryWindow)
                    // Adds a button labelled with the category title to the main window and ties
                    // it to the category window built above.
                    addButton4Win(window, categoryTitle, categoryWindow)
                }

                // Check if advanced scores exist for this duration
                val advancedTable = highScoreStore.loadHighScoresForConfiguration(durationMinutes, true)
                // Repeats the standard branch with the advanced flag set, so one duration can
                // yield up to two category buttons.
                if (advancedTable.entries.isNotEmpty()) {
                    hasAnyScores = true
                    val categoryTitle =
                        String.format(
                            "%s - %d %s",
                            msgs.advancedFiguresHighScores,
                            durationMinutes,
                            msgs.minutes,
                        )
                    val categoryId = "scores_${systemType}_${durationMinutes}_advanced"
                    val categoryWindow = createHiddenWindow(categoryId, msgs.highScore)
                    categoryWindows[categoryId] = categoryWindow
                    displayHighScoresForCategory(categoryWindow, durationMinutes, true, highScoreStore, systemType)
                    setButtonGray(addButton(categoryWindow, msgs.back) { hideAll(); show(window) })
                    center(categoryWindow)
                    addButton4Win(window, categoryTitle, categoryWindow)
                }
            }

            if (!hasAnyScores) {
                addLabel(window, msgs.noHighScores)
            }
        } catch (e: Exception) {
            // A failure in any store load stops the loop. Categories already built stay in place,
            // and an error label is appended after them.
            log.error("Failed to display high score categories", e)
            addLabel(window, msgs.errorLoadingHighScores)
        }
    }

    /**
     * Clears the window, adds a title, then adds either a no-scores label or the current page of
     * the table. The table is reloaded here, so every refresh reads the store again.
     */
    private fun displayHighScoresForCategory(
        window: Container,
        gameDuration: Int,
        isAdvanced: Boolean,
        highScoreStore: HighScoreStore,
        systemType: String,
    ) {
        try {
            val highScores = highScoreStore.loadHighScoresForConfiguration(gameDuration, isAdvanced)
            val figuresMode = if (isAdvanced) msgs.advancedFiguresHighScores else msgs.standardFiguresHighScores
            val title = String.format("%s - %s %d %s", figuresMode, msgs.gameDuration, gameDuration, msgs.minutes)

            // Clear the window first to start fresh
            window.clearChildren()

            // Add title
            addLabel(window, title)

            if (highScores.entries.isEmpty()) {
                addLabel(window, msgs.noHighScores)
            } else {
                // Category key for pagination
                val categoryKey = "scores_${systemType}_${gameDuration}_${if (isAdvanced) "advanced" else "standard"}"

                // Initialize page for this category if not exists
                if (!categoryCurrentPage.containsKey(categoryKey)) {
                    // A new category starts on the first page. An existing entry is kept, so a
                    // refresh redraws the page that was moved to.
                    categoryCurrentPage[categoryKey] = 0
                }

                // Passing the key turns on pagination; with the default empty key no arrows are
                // drawn.
                displayHighScoreTable(window, highScores, "", categoryKey)
            }
        } catch (e: Exception) {
            log.error("Failed to display high scores", e)
            addLabel(window, msgs.errorLoadingHighScores)
        }
    }

    /** Display high score table (reusable for different score types). */
    private fun displayHighScoreTable(
        window: Container,
        highScores: HighScoreTable,
        title: String,
        categoryKey: String = "",
    ) {
        if (highScores.entries.isEmpty()) return

        // Show title
        addLabel(window, title)

        // Display top scores with pagination
        val currentPage = categoryCurrentPage.getOrDefault(categoryKey, 0)
        // Example: page 2 of a 23-entry table gives startIndex 20 and endIndex min(30, 23) = 23,
        // so ranks 21 to 23 are shown.
        val startIndex = currentPage * MAX_DISPLAYED_SCORES
        val endIndex = minOf(startIndex + MAX_DISPLAYED_SCORES, highScores.entries.size)

        for (index in startIndex until endIndex) {
            val entry = highScores.entries[index]
            val formattedDate = TetrisUtils.formatDate(Date(entry.timestamp))
            // Widens the first %d, the rank, to two columns so ranks 1 to 9 line up with rank 10;
            // for example, 5 becomes " 5". The remaining placeholders in the format must take
            // date, score, level and duration in that order.
            val dashFormat = msgs.highScoreEntryFormat.replaceFirst("%d", "%2d")
            val rankText =
                String.format(
                    dashFormat,
                    index + 1, // rank
                    formattedDate, // date
                    entry.score, // score
                    entry.startingLevel, // level
                    entry.gameDurationMinutes, // duration
                )

            addLabel(window, rankText)
        }

        // Add pagination controls if needed
        if (highScores.entries.size > MAX_DISPLAYED_SCORES && categoryKey.isNotEmpty()) {
            val paginationContainer = window.addChild(Container())
            paginationContainer.insets = insets(10f)

            val leftContainer = paginationContainer.addChild(Container(), 0) // Left
            leftContainer.insets = insetsAll(0f)

            val rightContainer = paginationContainer.addChild(Container(), 1) // Right
            rightContainer.insets = insetsAll(0f)

            // The lambda captures this render's currentPage. The rebuild it triggers redraws the
            // arrows with the new page, so the captured value stays in step.
            if (currentPage > 0) {
                addButtonWithoutInsets(leftContainer, "⇦") {
                    categoryCurrentPage[categoryKey] = currentPage - 1
                    refreshCategoryWindow(categoryKey)
                }.textHAlignment = HAlignment.Center
            } else {
                // On the first page a disabled gray arrow is still added, so the left slot is
                // always filled.
                val leftButton = addButtonWithoutInsets(leftContainer, "⇦") { }
                (leftButton.background as TbtQuadBackgroundComponent).color = TetrisGuiConstants.UI_COLOR_GRAY_MEDIUM
                leftButton.isEnabled = false
                leftButton.textHAlignment = HAlignment.Center
            }

            // Moving forward needs both room under the page cap and entries past this page. For
            // example, with 15 entries, page 1 ends at index 15 and the arrow is disabled.
            if (currentPage < TOTAL_PAGES - 1 && endIndex < highScores.entries.size) {
                addButtonWithoutInsets(rightContainer, "⇨") {
                    categoryCurrentPage[categoryKey] = currentPage + 1
                    refreshCategoryWindow(categoryKey)
                }.textHAlignment = HAlignment.Center
            } else {
                val rightButton = addButtonWithoutInsets(rightContainer, "⇨") { }
                rightButton.textHAlignment = HAlignment.Center
                (rightButton.background as TbtQuadBackgroundComponent).color = TetrisGuiConstants.UI_COLOR_GRAY_MEDIUM
                rightButton.isEnabled = false
            }
        }
    }

    /** Refresh the category window with new page. */
    private fun refreshCategoryWindow(categoryKey: String) {
        // Only windows registered in categoryWindows can be rebuilt; an unknown key is ignored.
        val window = categoryWindows[categoryKey]
        if (window != null) {
            // Clear and rebuild the window content
            window.clearChildren()

            // Parse category key to get parameters
            val parts = categoryKey.split("_")
            if (parts.size >= 4) {
                // The key splits into scores, systemType, minutes and mode. For example,
                // scores_enhanced_5_standard gives enhanced, 5 and not advanced, and a non-numeric
                // minutes part falls back to 5.
                val systemType = parts[1] // "classic" or "enhanced"
                val gameDuration = parts[2].toIntOrNull() ?: 5
                val isAdvanced = parts[3] == "advanced"

                // Get the appropriate high score store
                val highScoreStore = if (systemType == "classic") classicHighScoreStore else enhancedHighScoreStore

                // Rebuild the window content
                displayHighScoresForCategory(window, gameDuration, isAdvanced, highScoreStore, systemType)
                // Looks up the main window by its id, because the reference captured in
                // displayCategorySelection is not available here.
                setButtonGray(addButton(window, msgs.back) { hideAll(); show(win(MAIN_WINDOW)) })
                center(window)

                // Refresh the display
                hideAll()
                // Hiding all windows first leaves only the rebuilt category window visible.
                show(window)
            }
        }
    }
}
