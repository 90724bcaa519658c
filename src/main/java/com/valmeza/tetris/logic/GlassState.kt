package com.valmeza.tetris.logic

/**
 * Represents the possible states of the game glass/field.
 */
enum class GlassState {
    /**
     * Glass starts every game in FALLING.
     */
    FALLING,
    SHRINKING
}
