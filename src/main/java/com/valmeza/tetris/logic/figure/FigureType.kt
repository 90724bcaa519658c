/*
 * Lists each figure kind with its FigureColor, and no two entries share a color, so a color
 * identifies its type.
 */
package com.valmeza.tetris.logic.figure

enum class FigureType(val color: FigureColor) {

    NOT_SET(FigureColor.NOT_SET),

    HERO(FigureColor.AQUA_BLUE),

    SMASHBOY(FigureColor.YELLOW),

    TEEWEE(FigureColor.VIOLET),

    ORANGE_RICKY(FigureColor.ORANGE),
    BLUE_RICKY(FigureColor.ROYAL_BLUE),

    CLEVELAND_Z(FigureColor.RED),
    RHODE_ISLAND_Z(FigureColor.GREEN),

    A_HERO(FigureColor.PINK),
    A_PLUS(FigureColor.CYAN),
    A_T(FigureColor.MAGENTA),
    A_GATE(FigureColor.BROWN),
    A_WEGA(FigureColor.LIME),
    A_Z(FigureColor.TEAL),
    A_Z_2(FigureColor.PURPLE),
    A_ZU(FigureColor.GOLD),
    A_ZU_2(FigureColor.SILVER);


    /**
     * Returns the color given to the constructor, the same value as the color property.
     */
    fun color(): FigureColor {
        return color
    }
}
