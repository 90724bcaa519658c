/*
 * Receives press and release events with a pointer id and screen coordinates.
 */
package com.valmeza.tetris.ui.states.objs

interface OnClick {

    fun onClick(pointerId: Int, x: Float, y: Float)

    fun onRelease(pointerId: Int, x: Float, y: Float)

}
