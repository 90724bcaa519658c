package com.valmeza.tetris.logic.dto

/**
 * Represents the result of moving a figure.
 */
enum class MoveFigureResult {
    /**
     * Figure is still moving.
     */
    MOVING,

    /**
     * Figure has been fitted into the glass.
     */
    FITTED,

    /**
     * Game over condition reached.
     */
    OVER,

    /**
     * Figure is shrinking.
     */
    SHRINKING
}
