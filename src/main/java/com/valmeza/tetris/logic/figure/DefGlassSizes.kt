/*
 * Holds game-wide defaults in a companion object: glass width and height, a level duration, two
 * mutable debug flags and one ShapeLoader. loadFigures picks the figure types by flag through
 * getFigures and hands that list to the shared loader, which turns it into FigureThe values.
 */
package com.valmeza.tetris.logic.figure

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DefGlassSizes {
    companion object {
        val log: Logger = LoggerFactory.getLogger(Companion::class.java)

        const val DEF_WIDTH = 11

        const val DEF_HEIGHT = 20

        const val LEVEL_DURATION = 60000L

        /**
         * Mutable and global, so a change here is seen by every reader of the companion.
         */
        var DBG_GLASS_GRAYS = false

        var DBG_FIGURE_GRAYS = false

        /**
         * Loads the shapes of the figures in use.
         */
        fun loadFigures(useNonStandardFigures: Boolean): List<FigureThe> {
            val fig = getFigures(useNonStandardFigures)
            return shapeLoader.loadFigures(fig)
        }

        /**
         * Created once with the companion, so every loadFigures call reuses this same loader.
         */
        val shapeLoader = ShapeLoader()

        /**
         * Returns the list of figure types based on the useNonStandardFigures flag.
         */
        fun getFigures(useNonStandardFigures: Boolean): List<FigureType> {
            // The standard list is the first seven entries of the non-standard list, in the same
            // order, and neither list contains NOT_SET.
            return if (useNonStandardFigures) {
                log.info("Using non-standard figures")
                listOf(
                    FigureType.ORANGE_RICKY,
                    FigureType.BLUE_RICKY,
                    FigureType.SMASHBOY,
                    FigureType.CLEVELAND_Z,
                    FigureType.RHODE_ISLAND_Z,
                    FigureType.TEEWEE,
                    FigureType.HERO,
                    FigureType.A_HERO,
                    FigureType.A_PLUS,
                    FigureType.A_T,
                    FigureType.A_GATE,
                    FigureType.A_WEGA,
                    FigureType.A_Z,
                    FigureType.A_Z_2,
                    FigureType.A_ZU,
                    FigureType.A_ZU_2
                )
            } else {
                log.info("Using standard figures")
                listOf(
                    FigureType.ORANGE_RICKY,
                    FigureType.BLUE_RICKY,
                    FigureType.SMASHBOY,
                    FigureType.CLEVELAND_Z,
                    FigureType.RHODE_ISLAND_Z,
                    FigureType.TEEWEE,
                    FigureType.HERO
                )
            }
        }

        /**
         * Returns the list of all available figure types.
         */
        fun getAllFigures(): List<FigureType> {
            // Yields all sixteen types except NOT_SET, and logs the non-standard message as a side
            // effect.
            return getFigures(true) // Get the full list with non-standard figures
        }
    }
}
