package com.valmeza.tetris.logic.figure

/**
 * Represents a figure.
 *
 * @property type The type of the figure.
 * @property shapes The shapes of the figure.
 */
data class FigureThe(val type: FigureType, val shapes: List<FigureShape>)
