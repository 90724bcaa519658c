/*
 * Clones one base jME material into colored materials per figure type, built once for the
 * constructor's types, plus faded variants made fresh on every call. Each type gets a core
 * material in its mapped color and a border material at half that color with line width 1.
 */
package com.valmeza.tetris.ui

import com.valmeza.tetris.logic.figure.FigureColor
import com.valmeza.tetris.logic.figure.FigureType
import com.jme3.material.Material
import com.jme3.math.ColorRGBA

class MaterialStore(
    private val baseMaterial: Material,
    gameTypes: List<FigureType>
) {

    /**
     * Filled only in init, so lookups work only for types in the constructor's gameTypes.
     */
    private val colorMaterials = mutableMapOf<FigureType, Material>()
    private val backMaterials = mutableMapOf<FigureType, Material>()
    var gridMaterial: Material

    /**
     * The when has no else branch, so a new FigureColor value will not compile until it is mapped
     * here.
     */
    private fun getColor(fColor: FigureColor) = when (fColor) {
        FigureColor.NOT_SET -> ColorRGBA.Gray
        FigureColor.AQUA_BLUE -> ColorRGBA.fromRGBA255(125, 125, 255, 0)
        FigureColor.ROYAL_BLUE -> ColorRGBA.Blue
        FigureColor.GREEN -> ColorRGBA.Green
        FigureColor.ORANGE -> ColorRGBA.Orange
        FigureColor.RED -> ColorRGBA.Red
        FigureColor.VIOLET -> ColorRGBA.fromRGBA255(255, 0, 255, 0)
        FigureColor.YELLOW -> ColorRGBA.Yellow
        FigureColor.WHITE -> ColorRGBA.White
        FigureColor.PINK -> ColorRGBA.fromRGBA255(255, 192, 203, 0)
        FigureColor.CYAN -> ColorRGBA.fromRGBA255(0, 255, 255, 0)
        FigureColor.MAGENTA -> ColorRGBA.fromRGBA255(255, 0, 255, 0)
        FigureColor.BROWN -> ColorRGBA.fromRGBA255(165, 42, 42, 0)
        FigureColor.LIME -> ColorRGBA.fromRGBA255(50, 205, 50, 0)
        FigureColor.TEAL -> ColorRGBA.fromRGBA255(0, 128, 128, 0)
        FigureColor.PURPLE -> ColorRGBA.fromRGBA255(128, 0, 128, 0)
        FigureColor.GOLD -> ColorRGBA.fromRGBA255(255, 215, 0, 0)
        FigureColor.SILVER -> ColorRGBA.fromRGBA255(192, 192, 192, 0)
    }

    init {
        gameTypes.forEach {
            colorMaterials[it] = coreColor(getColor(it.color))
            backMaterials[it] = borderColor(getColor(it.color))
        }
        // Near-black with alpha 0.5, built through the same path as the core materials.
        gridMaterial = byColor(ColorRGBA(0.01f, 0.01f, 0.01f, 0.5f))
    }

    fun byColor(color: ColorRGBA) = coreColor(color)

    /**
     * Returns a clone of baseMaterial with its Color parameter set to the given color.
     */
    private fun coreColor(color: ColorRGBA) = baseMaterial.clone()
        .also { it.setColor("Color", color) }

    /**
     * Halves r, g, b and a on a clone of color, leaving the caller's color unchanged; e.g. Red
     * (1,0,0,1) becomes (0.5,0,0,0.5).
     */
    private fun borderColor(color: ColorRGBA) = baseMaterial.clone()
        .also { it.setColor("Color", color.clone().multLocal(0.5f)) }
        .also { it.additionalRenderState.lineWidth = 1f }

    /**
     * Both lookups throw on a type that was not passed to the constructor.
     */
    fun getMaterial(type: FigureType) = colorMaterials[type]!!
    fun getBackMaterial(type: FigureType) = backMaterials[type]!!

    /**
     * Blends linearly toward white: fadeFactor 0 keeps the color, 1 gives white, Red at 0.5 gives
     * (1, 0.5, 0.5); no clamping is done.
     */
    fun getFadedMaterial(type: FigureType, fadeFactor: Float): Material {
        val originalColor = getColor(type.color)
        val whiteColor = ColorRGBA.White

        // Интерполируем между оригинальным цветом и белым
        val fadedColor = ColorRGBA(
            originalColor.r + (whiteColor.r - originalColor.r) * fadeFactor,
            originalColor.g + (whiteColor.g - originalColor.g) * fadeFactor,
            originalColor.b + (whiteColor.b - originalColor.b) * fadeFactor,
            originalColor.a // Сохраняем оригинальную прозрачность
        )

        return coreColor(fadedColor)
    }

    /**
     * Same blend as getFadedMaterial, then borderColor halves it, so Red at 0.5 ends as (0.5,
     * 0.25, 0.25).
     */
    fun getFadedBackMaterial(type: FigureType, fadeFactor: Float): Material {
        val originalColor = getColor(type.color)
        val whiteColor = ColorRGBA.White

        // Интерполируем между оригинальным цветом и белым
        val fadedColor = ColorRGBA(
            originalColor.r + (whiteColor.r - originalColor.r) * fadeFactor,
            originalColor.g + (whiteColor.g - originalColor.g) * fadeFactor,
            originalColor.b + (whiteColor.b - originalColor.b) * fadeFactor,
            originalColor.a // Сохраняем оригинальную прозрачность
        )

        return borderColor(fadedColor)
    }
}
