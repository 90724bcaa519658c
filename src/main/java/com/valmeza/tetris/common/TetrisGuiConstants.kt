/*
 * Keeps shared GUI font sizes, insets and RGBA colours in a companion object, so every reader sees
 * the same global values. The sizes and insets are mutable, and recalculateFontSizes rescales them
 * together by the ratio of a new button size to the current one. Values read before a rescale keep
 * the older sizes.
 */
package com.valmeza.tetris.common

import com.jme3.math.ColorRGBA

class TetrisGuiConstants {

    companion object {
        /**
         * These sizes are vars rather than vals because recalculateFontSizes rewrites them in
         * place.
         */
        var FONT_INFO_LABEL: Float = 32f

        var FONT_INFO_SMALL: Float = 26f

        var FONT_INFO_TINY: Float = 20f

        var FONT_INFO_TINY_ANDROID: Float = 14f

        var FONT_BUTTON: Float = 32f

        var FONT_MAIN_TITLE: Float = 48f

        var FONT_INFO_WINDOW_TITLE: Float = 36f

        var INSETS_DEFAULT: Float = 10f

        var BACKGROUND_COLOR: ColorRGBA = ColorRGBA(0.25f, 0.5f, 0.5f, 1.0f)

        val BUTTON_COLOR_GRAY: ColorRGBA = ColorRGBA(0.4f, 0.4f, 0.4f, 0.7f)

        val BUTTON_COLOR_BLUE: ColorRGBA = ColorRGBA(0.05f, 0.3f, 0.9f, 0.7f)

        val BUTTON_COLOR_YELLOW: ColorRGBA = ColorRGBA(1f, 1f, 0f, 0.7f)

        val BUTTON_COLOR_DEFAULT: ColorRGBA = ColorRGBA(0f, 0.75f, 0.75f, 0.5f)

        val UI_COLOR_GRAY_MEDIUM: ColorRGBA = ColorRGBA(0.5f, 0.5f, 0.5f, 0.5f)

        val UI_COLOR_GRAY_DARK: ColorRGBA = ColorRGBA(0.5f, 0.5f, 0.5f, 0.7f)

        val UI_COLOR_ORANGE: ColorRGBA = ColorRGBA(1f, 0.5f, 0f, 1f)

        val HIGHSCORE_COLOR_FIRST_PLACE: ColorRGBA = ColorRGBA(1f, 0.4f, 0f, 1f)

        val HIGHSCORE_COLOR_SECOND_PLACE: ColorRGBA = ColorRGBA(0.8f, 0.6f, 0f, 1f)

        val HIGHSCORE_COLOR_TOP_TEN: ColorRGBA = ColorRGBA(0.9f, 0.9f, 0.2f, 1f)

        val HIGHSCORE_COLOR_OTHER: ColorRGBA = ColorRGBA(0.2f, 0.8f, 0.6f, 1f)

        // Scales all font sizes and insets proportionally to the new button font size
        fun recalculateFontSizes(newButtonSize: Float) {
            // The ratio is taken against the current FONT_BUTTON, so repeated calls compound. For
            // example, with FONT_BUTTON at 32 and newButtonSize 48, scaleFactor is 1.5,
            // FONT_MAIN_TITLE goes from 48 to 72 and INSETS_DEFAULT from 10 to 15.
            val scaleFactor = newButtonSize / FONT_BUTTON
            // FONT_BUTTON is assigned only after scaleFactor is computed, because the ratio needs
            // the old value; it is set directly rather than multiplied.
            FONT_BUTTON = newButtonSize
            FONT_INFO_LABEL *= scaleFactor
            FONT_INFO_SMALL *= scaleFactor
            FONT_INFO_TINY *= scaleFactor
            FONT_INFO_TINY_ANDROID *= scaleFactor
            FONT_MAIN_TITLE *= scaleFactor
            FONT_INFO_WINDOW_TITLE *= scaleFactor
            INSETS_DEFAULT *= scaleFactor
        }
    }
}
