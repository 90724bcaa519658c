package com.valmeza.tetris.score

import com.valmeza.tetris.logic.dto.ScoreIncrement

/**
 * СТАРАЯ система очков Tetris
 *
 * Начисляет:
 * - +5 очков за каждую упавшую фигуру
 * - Очки за убранные линии по таблице
 * - +1 очко за каждую секунду игры (через calculateTimeScore)
 *
 * ВАЖНО: Нет причесывания!
 */
class OldScoreManager : ScoreManager {

    private var score: Long = 0

    override fun addScoreForFigure(): Long {
        val points = POINTS_PER_FIGURE.toLong()
        score += points
        return points
    }

    override fun calculateTimeScore(seconds: Long): Long {
        // Only computes the value and leaves score unchanged; callers must pass it to addScore.
        // Example: 90 seconds gives 90 points.
        return seconds * POINTS_PER_SECOND
    }

    override fun addScore(points: Long) {
        score += points
    }

    override fun addScoreForLines(lines: Int): Long {
        // Line counts with no table entry, such as 5 or negative, yield 0 points instead of
        // throwing.
        val points = SCORES_FOR_LINES[lines]?.toLong() ?: 0L
        score += points
        return points
    }

    override fun addScoreForLinesDetailed(lines: Int): ScoreIncrement {
        val totalPoints = SCORES_FOR_LINES[lines]?.toLong() ?: 0L
        score += totalPoints
        // OLD система не различает геройские и обычные очки
        return ScoreIncrement(totalPoints, 0L)
    }

    override fun onFigurePlacedNoLines() {
        // OLD система - нет специальных событий для сброса
    }

    override fun getCurrentScore() = score

    override fun getName() = "OLD"

    companion object {
        const val POINTS_PER_FIGURE = 5
        const val POINTS_PER_SECOND = 1

        /**
         * Clearing together pays more: four lines give 1500, against 400 for four single lines.
         */
        val SCORES_FOR_LINES = mapOf(
            0 to 0,
            1 to 100,
            2 to 300,
            3 to 700,
            4 to 1500  // Tetris!
        )
    }
}
