package com.valmeza.tetris.logic.figure

import com.valmeza.tetris.logic.Coo

/**
 * Represents the state of a figure.
 *
 * @property type The type of the figure.
 * @property shapeIdx The index of the figure shape.
 * @property position The position of the figure.
 */
data class FigureState(var type: FigureType, var shapeIdx: Int, var position: Coo)
