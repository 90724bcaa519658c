/*
 * Colors that FigureType entries carry, with NOT_SET matching FigureType.NOT_SET.
 */
package com.valmeza.tetris.logic.figure

enum class FigureColor {
    NOT_SET,

    ROYAL_BLUE,
    YELLOW,
    RED,
    GREEN,

    ORANGE,
    VIOLET,
    AQUA_BLUE,

    WHITE,

    PINK,
    CYAN,
    MAGENTA,
    BROWN,
    LIME,
    TEAL,
    PURPLE,
    GOLD,
    SILVER
}
