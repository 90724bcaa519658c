/*
 * Figure sources deliver figures through a callback. The returning form gives back the figures
 * only if the callback runs before provideFigures returns; otherwise it returns an empty list.
 */
package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.FigureState

interface FigureProvider {
    fun provideFigures(count: Int): List<FigureState> {
        var figures = emptyList<FigureState>()
        provideFigures(count) {
            figures = it
        }
        return figures
    }
    fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit)
}
