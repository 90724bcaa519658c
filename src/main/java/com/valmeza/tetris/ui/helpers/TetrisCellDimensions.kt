/*
 * Shared mutable Vector3f sizes; changing one in place changes it for every user.
 */
package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f

object TetrisCellDimensions {
    val STANDARD_CELL = Vector3f(1f, 1f, 1f)
    val SMALL_CELL = Vector3f(.5f, .5f, .5f)
    val LARGE_CELL = Vector3f(2f, 2f, 2f)
    val THIN_CELL = Vector3f(1f, .5f, 1f)
    val WIDE_CELL = Vector3f(2f, 1f, 1f)
}
