package com.valmeza.tetris.logic

import com.valmeza.tetris.logic.figure.FigureType

/**
 * Represents a single cell in the game field with color and lock time for fading effect.
 */
data class GlassCell(val type: FigureType, val lockTime: Long = System.currentTimeMillis()) {
    companion object {
        val EMPTY = GlassCell(FigureType.NOT_SET, 0)
        // Fading duration: 2 minutes in milliseconds
        const val FADE_DURATION_MS = 120_000L
    }
    
    /**
     * Checks type, not equality with EMPTY, since lockTime is part of data-class equality.
     */
    fun isEmpty() = type == FigureType.NOT_SET
    
    /**
     * Calculate fade factor (0.0 = just locked or empty, 1.0 = fade duration elapsed)
     */
    fun getFadeFactor(): Float {
        if (isEmpty()) return 0f
        val elapsedTime = System.currentTimeMillis() - lockTime
        if (elapsedTime >= FADE_DURATION_MS) return 1f
        // coerceIn keeps a lockTime later than now at 0. E.g. 60,000 ms elapsed gives 0.5.
        return (elapsedTime / FADE_DURATION_MS.toFloat()).coerceIn(0f, 1f)
    }
}
