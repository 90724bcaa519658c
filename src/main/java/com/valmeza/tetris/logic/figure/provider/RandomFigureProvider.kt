/*
 * Generates figures locally by picking a random figure type and a random rotation index, placing
 * every figure at the same start position. The callback runs before provideFigures returns.
 */
package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RandomFigureProvider(
    private val figures: List<FigureThe>,
    private val width: Int,
    private val height: Int
) : FigureProvider {

    val log: Logger = LoggerFactory.getLogger(RandomFigureProvider::class.java)

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        val lst = ArrayList<FigureState>(count)
        (0 until count).forEach {
            lst.add(newFigureState())
        }
        callback(lst)
    }



    private fun newFigureState(): FigureState {
        // Throws if figures is empty, and the range below throws for a figure with no shapes.
        val ft = figures.random()
        log.debug("new figure: {}, shape count: {}", ft.type, ft.shapes.size)
        // Start position: with width 10 and height 20 this is (4, 20), one column left of centre
        // at y equal to height.
        val coo = Coo(width / 2 - 1, height)
        val shapeNum = (0 until ft.shapes.size).random()
        return FigureState(ft.type, shapeNum, coo)
    }
}
