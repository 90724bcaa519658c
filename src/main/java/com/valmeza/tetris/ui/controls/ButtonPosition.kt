/*
 * Screen position (x, y) and radius of one control button.
 */
package com.valmeza.tetris.ui.controls

data class ButtonPosition(
    val x: Float,
    val y: Float,
    val radius: Float
)
