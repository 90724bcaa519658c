package com.valmeza.tetris.ui.controls

/**
 * Contains button positions for a specific control set.
 * A null position means the button is not shown.
 */
data class ControlLayout(
    val rotateButton: ButtonPosition?,
    val leftButton: ButtonPosition?,
    val rightButton: ButtonPosition?,
    val downButton: ButtonPosition?,
    val dropButton: ButtonPosition?
)
