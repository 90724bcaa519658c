package com.valmeza.tetris.score

/**
 * Тип системы подсчёта очков
 *
 * OLD - старая система
 *   - +5 за фигуру, очки за линии (100/300/700/1500)
 *   - +1 за секунду
 *   - Без причесывания
 *
 * NEW - новая система
 */
enum class ScoreManagerType {
    /**
     * OldScoreManager.getName returns "OLD", the same as this constant's name.
     */
    OLD,
    NEW
}
