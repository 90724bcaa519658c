package com.valmeza.tetris.logic.figure

/**
 * Represents a shape of a figure.
 * This is a 2D list of booleans, where true means the cell is part of the figure.
 *
 * @property shape The shape of the figure.
 */
class FigureShape(val shape: List<List<Boolean>>)

/** The rows of a shape while ShapeLoader reads it. */
typealias FigureShapeB = MutableList<List<Boolean>>
