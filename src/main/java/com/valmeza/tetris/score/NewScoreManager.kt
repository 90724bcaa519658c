package com.valmeza.tetris.score

import com.valmeza.tetris.logic.dto.ScoreIncrement

/**
 * New scoring formula:
 * - Each placed figure: +10 points
 * - Lines cleared: 100, 300, 500, 800 points for 1, 2, 3, 4 lines respectively
 * - Combo system: if lines are cleared immediately after another line clear,
 *   a combo bonus is added, equal to the base points for the minimum number of lines cleared during the combo
 * - Every second: +2 points
 */
class NewScoreManager : ScoreManager {
    
    /**
     * Each placed figure earns 10 and each elapsed second earns 2.
     */
    companion object {
        const val POINTS_PER_FIGURE = 10
        const val POINTS_PER_SECOND = 2
        
        // Base points for clearing lines (0, 1, 2, 3, 4 lines)
        val SCORES_FOR_LINES = mapOf(
            0 to 0,
            1 to 100,
            2 to 300,
            3 to 500,
            4 to 800
        )
    }
    
    private var score = 0L
    private var comboCount = 0 // Number of consecutive line clears
    /**
     * Int.MAX_VALUE means no combo is running. The first clear of a combo overwrites it directly.
     */
    private var minLinesInCombo = Int.MAX_VALUE // Minimum lines cleared in current combo
    
    override fun addScoreForFigure(): Long {
        score += POINTS_PER_FIGURE
        return POINTS_PER_FIGURE.toLong()
    }
    
    override fun addScoreForLines(lines: Int): Long {
        // Counts outside 0..4 (e.g. 5 or -1) give 0 base points instead of failing.
        val basePoints = SCORES_FOR_LINES[lines] ?: 0
        var totalPoints = basePoints.toLong()
        
        // A clear of zero or fewer lines leaves the combo state as it was. Only
        // onFigurePlacedNoLines ends a combo.
        if (lines > 0) {
            // Check if this is a new combo or continuation
            if (comboCount == 0) {
                // Starting new combo
                comboCount = 1
                minLinesInCombo = lines
                println("NewScoreManager: Starting new combo - lines: $lines, combo count: $comboCount")
            } else {
                // Continuing combo
                comboCount++
                minLinesInCombo = minOf(minLinesInCombo, lines)
                
                // Add combo bonus based on minimum lines in this combo
                val comboBonus = SCORES_FOR_LINES[minLinesInCombo] ?: 0
                // Only the second and later clears in a combo get a bonus, based on the smallest
                // clear so far. Example: clears of 2, 1 and then 4 lines score 300, 100+100 and
                // 800+100.
                totalPoints += comboBonus
                println("NewScoreManager: Continuing combo - lines: $lines, combo count: ${comboCount-1} -> $comboCount, min lines: $minLinesInCombo, combo bonus: $comboBonus")
            }
        }
        
        score += totalPoints
        
        println("NewScoreManager: Total points awarded: $totalPoints (base: $basePoints), total score: $score")
        
        return totalPoints
    }

    /**
     * This uses the same combo state and score as addScoreForLines. Routing one clear through both
     * would advance the combo twice and add the points twice.
     */
    override fun addScoreForLinesDetailed(lines: Int): ScoreIncrement {
        val basePoints = SCORES_FOR_LINES[lines] ?: 0
        var comboPoints = 0L

        if (lines > 0) {
            if (comboCount == 0) {
                comboCount = 1
                minLinesInCombo = lines
                println("NewScoreManager: Starting new combo - lines: $lines, combo count: $comboCount")
            } else {
                comboCount++
                minLinesInCombo = minOf(minLinesInCombo, lines)
                val comboBonus = SCORES_FOR_LINES[minLinesInCombo] ?: 0
                comboPoints += comboBonus.toLong()
                println("NewScoreManager: Continuing combo - lines: $lines, combo count: ${comboCount-1} -> $comboCount, min lines: $minLinesInCombo, combo bonus: $comboBonus")
            }
        }

        val base = basePoints.toLong()
        val total = base + comboPoints
        score += total
        println("NewScoreManager: Total points awarded: $total (base: $base, combo: $comboPoints), total score: $score")
        // The score already holds base + combo. The returned object only splits the two for the
        // caller.
        return ScoreIncrement(baseScore = base, comboBonus = comboPoints)
    }
    
    /**
     * No checks are made, so negative points lower the score.
     */
    override fun addScore(points: Long) {
        score += points
    }
    
    override fun getCurrentScore(): Long {
        return score
    }
    
    override fun getName(): String {
        return "NEW"
    }
    
    /**
     * This ends the combo, so the next clear starts a new one without a bonus.
     */
    override fun onFigurePlacedNoLines() {
        // Reset combo when figure is placed without clearing lines
        val prevCombo = comboCount
        comboCount = 0
        minLinesInCombo = Int.MAX_VALUE
        println("NewScoreManager: Combo reset - previous combo count: $prevCombo")
    }
    
    /**
     * Nothing is added to the score here. 90 seconds gives 180, which the caller must pass to
     * addScore.
     */
    override fun calculateTimeScore(seconds: Long): Long {
        return seconds * POINTS_PER_SECOND
    }
}
