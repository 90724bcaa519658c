/*
 * Callback for pointer presses and releases, given pointer id and coordinates.
 */
package com.valmeza.tetris.ui.states

interface OnClick {

    fun onClick(pointerId: Int, x: Float, y: Float)
    fun onRelease(pointerId: Int, x: Float, y: Float)
}
