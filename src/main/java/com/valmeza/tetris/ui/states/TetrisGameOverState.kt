package com.valmeza.tetris.ui.states

import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.common.TetrisUtils
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.highscore.HighScoreEntry
import com.valmeza.tetris.highscore.HighScoreStore
import com.simsilica.lemur.Container
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Date
import kotlin.math.max
import kotlin.math.min

class TetrisGameOverState(
    private val gameSettings: TetrisGameSettings,
    private val currentScore: Long,
    private val currentGameTimestamp: Long
) : TetrisBaseState() {
    
    /**
     * This is read once at construction, so a later settings change does not affect this screen.
     */
    private val usedAdvancedFigures: Boolean = gameSettings.useNonStandardFigures
    /**
     * This is assigned in onEnable before displayHighScores reads it. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var highScoreStore: HighScoreStore
    
    override fun onEnable() {
        // The game saves its score through this store
        highScoreStore = EnhancedHighScoreStore(localStore)
        
        val mainWindow = getOrCreateWindow(MAIN_WINDOW, msgs.gameOver)
        
        // Display high scores at the top
        displayHighScores(mainWindow)
        
        // Add some spacing
        mainWindow.addChild(Container()).apply {
            this.setInsets(insets(0f))
        }
        
        // Main Menu button
        setButtonGray(addButton(mainWindow, msgs.mainMenu) {
            onMainMenu()
        })

        center(mainWindow)
        updateContentDescription("${msgs.gameOver}\n ${msgs.mainMenu}")
    }
    
    private fun displayHighScores(mainWindow: Container) {
        try {
            val gameDuration: Int = gameSettings.gameDurationMinutes
            val highScores = highScoreStore.loadHighScoresForConfiguration(gameDuration, usedAdvancedFigures)
            
            if (highScores.entries.isEmpty()) {
                log.info("No high scores to display for this configuration")
                // An empty table adds no header or current-score line, so the window shows only
                // the Main Menu button.
                return
            }
            
            // Header based on selected system
            val figureType = if (usedAdvancedFigures) msgs.advancedFiguresHighScores else msgs.standardFiguresHighScores
            val headerText = String.format("%s - %s %d %s", figureType, msgs.gameDuration, gameDuration, msgs.minutes)
            
            addLabel(mainWindow, headerText)
            
            // If current player's score is not in the table yet, add it and re-sort
            val allScores = highScores.entries.toMutableList()
            // This game is found by its score and timestamp, so an older entry with the same score
            // does not stand in for it.
            val currentPlayerInTopScores = highScores.entries.any { it.score == currentScore && it.timestamp == currentGameTimestamp }
            if (!currentPlayerInTopScores) {
                val currentPlayerEntry = HighScoreEntry(
                    currentScore,
                    0L,
                    currentGameTimestamp,
                    usedAdvancedFigures = usedAdvancedFigures,
                    gameDurationMinutes = gameDuration,
                    startingLevel = gameSettings.startingLevel
                )
                allScores.add(currentPlayerEntry)
                // Sort the combined list by score (descending)
                if (allScores.size > 1) {
                    allScores.sortByDescending { it.score }
                }
            }
            // The check is by score only, so tying the best stored score still counts as a record.
            val isTopScore = allScores.isNotEmpty() && allScores[0].score == currentScore
            val isInTopTen = allScores.take(10).any { it.score == currentScore }
            // Add congratulation label for top scores
            if (isTopScore) {
                addCongratulationLabel(mainWindow, "★ ${msgs.congratulationsRecord} ★")
            } else if (isInTopTen) {
                addCongratulationLabel(mainWindow, "★ ${msgs.congratulationsTopTen} ★")
            }
            
            // Find current player's position in the combined table
            val currentPlayerIndex = allScores.indexOfFirst { it.score == currentScore && it.timestamp == currentGameTimestamp }
            // Positions are 1-based, so an index of 0 is shown as "1.".
            val currentPlayerPosition = currentPlayerIndex + 1
            
            // Determine display strategy based on player position
            val entriesToShow = mutableListOf<Pair<Int, HighScoreEntry?>>()
            
            if (currentPlayerPosition <= 10) {
                // Top 10 player: show top 10 with highlighting
                val maxEntries = min(MAX_DISPLAYED_SCORES, allScores.size)
                for (i in 0 until maxEntries) {
                    entriesToShow.add(Pair(i + 1, allScores[i]))
                }
            } else {
                // Not in top 10: show top 5, then current player with 1 above and 1 below
                val topEntries = min(5, allScores.size)
                for (i in 0 until topEntries) {
                    entriesToShow.add(Pair(i + 1, allScores[i]))
                }
                
                // Add separator if there's a gap
                if (currentPlayerPosition > 6) {  // Only add separator if there's more than 1 entry gap
                    entriesToShow.add(Pair(-1, null))  // -1 indicates separator
                }
                
                // Add entry above, current player and entry below
                val startIndex = max(5, currentPlayerIndex)
                val endIndex = min(allScores.size, currentPlayerIndex + 2)
                for (i in startIndex - 1 until endIndex) {
                    if (i < allScores.size) {
                        entriesToShow.add(Pair(i + 1, allScores[i]))
                    }
                }
            }
            
            // Display the curated entries
            for ((position, entry) in entriesToShow) {
                // The pair (-1, null) marks the "..." separator row, not a real entry.
                if (entry == null && position == -1) {
                    addLabel(mainWindow, "...")
                    continue
                }
                
                if (entry != null) {
                    // Date takes the timestamp as milliseconds since the epoch.
                    val scoreLine = "$position. ${TetrisUtils.formatDate(
                        Date(entry.timestamp)
                    )}: ${entry.score} " +
                               "(Level ${entry.startingLevel}, ${entry.gameDurationMinutes}min)"
                    
                    val scoreLabel = addLabel(mainWindow, scoreLine)
                    
                    // Highlight current player's entry with different colors
                    if (entry.score == currentScore && entry.timestamp == currentGameTimestamp) {
                        scoreLabel.color.set(0f, 1f, 0f, 1f)  // Green for new entry
                        scoreLabel.text = "★ ${scoreLabel.text}"
                    } else if (entry.score == currentScore) {
                        scoreLabel.color.set(1f, 1f, 0f, 1f)  // Yellow for current player (old entry)
                        scoreLabel.text = "➤ ${scoreLabel.text}"
                    } else if (entry.timestamp == currentGameTimestamp) {
                        scoreLabel.color.set(0f, 1f, 1f, 1f)  // Cyan for new entry (different score)
                        scoreLabel.text = "⏱ ${scoreLabel.text}"
                    }
                }
            }
            
            // If player is not in top 10, show their position
            if (currentPlayerPosition > 10) {
                val positionLabel = addLabel(mainWindow, "\nYour Position: $currentPlayerPosition")
                positionLabel.color.set(1f, 1f, 0f, 1f)
                positionLabel.fontSize = 16f
            }
            
        } catch (e: Exception) {
            // The exception is logged and swallowed. Labels already added stay in the window, and
            // onEnable still adds the Main Menu button.
            log.error("Failed to display high scores", e)
        }
    }
    
    companion object {
        val log: Logger = LoggerFactory.getLogger(Companion::class.java)
        
        const val MAIN_WINDOW: String = "main_window"
        const val HIGH_SCORES_WINDOW: String = "high_scores_window"
        const val MAX_DISPLAYED_SCORES: Int = 10
    }
}
