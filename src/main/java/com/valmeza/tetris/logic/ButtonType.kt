/*
 * Lists the on-screen control kinds; CircleButtonHelper chooses the arrow drawing from these.
 */
package com.valmeza.tetris.logic

enum class ButtonType {
    LEFT, RIGHT, DOWN, DOWN_FAST, ROTATE
}
