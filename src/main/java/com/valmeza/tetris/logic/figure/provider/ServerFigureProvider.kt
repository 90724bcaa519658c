/*
 * Keeps one growing, shared sequence of random figures at the default glass size and hands out
 * slices of it by index. Callers that read the same indexes get the same figures.
 */
package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections

class ServerFigureProvider(figures: List<FigureThe>) {
    val log: Logger = LoggerFactory.getLogger(ServerFigureProvider::class.java)

    val defProvider = RandomFigureProvider(figures, DefGlassSizes.DEF_WIDTH, DefGlassSizes.DEF_HEIGHT)
    val genFigures: List<FigureState> = Collections.synchronizedList(arrayListOf<FigureState>())

    init {
        log.info("ServerProvider is initialized")
    }

    fun getFigures(from: Int, count: Int, callback: (List<FigureState>) -> Unit) {
        var f = from
        // A start above 10,000 wraps, so from 12,000 with count 5 becomes 2,000 and 5.
        if (f > 10_000) {
            f %= 10_000
        }
        var c = count
        if (c > 1000) {
            c = 1000
        }

        // Tops the list up to f + c figures before slicing. With 1,990 stored and f + c at 2,005,
        // 15 more figures are generated.
        if (genFigures.size <= f + c) {
            defProvider.provideFigures(f + c - genFigures.size) {
                (genFigures as MutableList<FigureState>).addAll(it)
            }
        }
        // A copy, so a later append by another request does not invalidate the slice
        callback(ArrayList(genFigures.subList(f, f + c)))
    }
}
