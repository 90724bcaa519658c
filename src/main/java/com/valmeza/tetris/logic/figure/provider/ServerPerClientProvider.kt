/*
 * Gives one client its own cursor into the shared server sequence. The cursor advances by the size
 * of each slice returned, so the next call continues where the last one ended.
 */
package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.FigureState

class ServerPerClientProvider(
    val serverFigureProvider: ServerFigureProvider
) : FigureProvider {

    var offset = 0

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        serverFigureProvider.getFigures(offset, count) {
            offset += it.size
            callback(it)
        }
    }
}
