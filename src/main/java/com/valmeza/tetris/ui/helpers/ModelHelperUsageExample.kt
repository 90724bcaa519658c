/*
 * Each function makes one or two ModelHelper calls with a fixed ModelConfig. The loaders either
 * fit a model to a cell or piece through size, or scale it by a constant with an optional named
 * animation; the others resize, reposition or re-animate an existing instance. Results of
 * loadModel are passed straight through, so a null reaches the caller unchanged.
 */
package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f

object ModelHelperUsageExample {

    /**
     * Пример загрузки модели под размер клетки
     */
    fun loadModelForCell(modelHelper: ModelHelper, modelPath: String, cellSize: Vector3f, cellPosition: Vector3f): ModelHelper.ModelInstance? {
        // Sets size rather than scale and passes the cell vector per axis.
        return modelHelper.loadModel(
            ModelHelper.ModelConfig(
                modelPath = modelPath,
                position = cellPosition,
                size = cellSize,
                autoAnimate = true,
                debugHelpers = false
            )
        )
    }

    /**
     * Пример использования для загрузки модели с конфигурацией
     */
    fun loadBackgroundModel(modelHelper: ModelHelper, modelPath: String): ModelHelper.ModelInstance? {
        // Position and scale are fixed: the model sits at (2, 0, -5) at half scale, playing
        // "Walking", with debug helpers on.
        return modelHelper.loadModel(
            ModelHelper.ModelConfig(
                modelPath = modelPath,
                position = Vector3f(2f, 0f, -5f),
                scale = 0.5f,
                autoAnimate = true,
                animationName = "Walking",
                debugHelpers = true
            )
        )
    }

    /**
     * Пример загрузки модели игровой фигуры заданного размера
     */
    fun loadGamePieceModel(modelHelper: ModelHelper, modelPath: String, piecePosition: Vector3f,
                           pieceSize: Float): ModelHelper.ModelInstance? {
        // Builds a cube size from one float, so pieceSize 0.8 gives (0.8, 0.8, 0.8).
        return modelHelper.loadModel(
            ModelHelper.ModelConfig(
                modelPath = modelPath,
                position = piecePosition,
                size = Vector3f(pieceSize, pieceSize, pieceSize),
                autoAnimate = false,
                debugHelpers = false
            )
        )
    }

    /**
     * Пример использования с воспроизведением специфичной анимации
     */
    fun loadUIElementModel(modelHelper: ModelHelper,
                           modelPath: String,
                           uiPosition: Vector3f,
                           animationName: String): ModelHelper.ModelInstance? {
        // Uses a fixed 0.3 scale; only the position and animation name vary between calls.
        return modelHelper.loadModel(
            ModelHelper.ModelConfig(
                modelPath = modelPath,
                position = uiPosition,
                scale = 0.3f,
                autoAnimate = true,
                animationName = animationName,
                debugHelpers = false
            )
        )
    }

    /**
     * Пример использования updateExactSize для точного размера
     */
    fun resizeModelForNewCell(modelHelper: ModelHelper, modelInstance: ModelHelper.ModelInstance,
                              newCellSize: Vector3f, newPosition: Vector3f) {
        // Size is set before position, each through its own call, and neither result is checked.
        modelHelper.updateExactSize(modelInstance, newCellSize)
        modelHelper.updatePosition(modelInstance, newPosition)
    }

    /**
     * Пример использования для переключения анимаций
     */
    fun switchModelAnimation(modelHelper: ModelHelper, modelInstance: ModelHelper.ModelInstance, animationName: String): Boolean {
        return modelHelper.startAnimation(modelInstance, animationName)
    }

}
