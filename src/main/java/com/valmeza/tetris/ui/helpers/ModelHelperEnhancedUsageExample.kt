/*
 * Shows ways to drive a ModelHelper: a timed demo that loads, stops, moves, restarts and removes
 * one model, and three stateful wrappers built on the same loadModel, stopAnimation,
 * startAnimation, moveModel and removeModel calls. Each wrapper keeps the ModelInstance returned
 * by loadModel and treats null as nothing loaded, so its methods return false instead of calling
 * ModelHelper. InteractiveModelController holds at most one model, GamePiece maps grid coordinates
 * to world space, and AnimatedSceneManager keeps a named list and applies one action to every
 * entry.
 */
package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f

object ModelHelperEnhancedUsageExample {

    /**
     * Пример: Полная история жизни модели
     */
    fun demonstrateAllFeatures(modelHelper: ModelHelper, modelPath: String, initialPosition: Vector3f): ModelHelper.ModelInstance? {
        // Only the steps up to the return run in call order. The later steps run on two background
        // threads, timed from when each thread starts, so the caller gets the instance back while
        // it is still moving.
        println("=== ADDING MODEL ===")
        val modelInstance = modelHelper.loadModel(
            ModelHelper.ModelConfig(
                modelPath = modelPath,
                position = initialPosition,
                scale = 200f,
                autoAnimate = true,
                debugHelpers = true
            )
        )

        if (modelInstance == null) {
            println("Failed to load model!")
            return null
        }

        println("=== STOPPING ANIMATION ===")
        val animationStopped = modelHelper.stopAnimation(modelInstance)
        println("Animation stopped: $animationStopped")

        println("=== MOVING MODEL SMOOTHLY ===")
        // Offsets x by 200 and y by 100 and keeps z, so a start at (0, 0, 0) heads to (200, 100,
        // 0) over 3 seconds.
        val targetPosition = Vector3f(initialPosition.x + 200f, initialPosition.y + 100f, initialPosition.z)
        val moveStarted = modelHelper.moveModel(modelInstance, targetPosition, durationSeconds = 3f)
        println("Started smooth movement: $moveStarted")

        // Запускаем анимацию обратно чтобы увидеть эффект движения
        Thread {
            // 3500 ms is half a second longer than the 3-second move started just above, so
            // "Running" begins after that move would have ended.
            Thread.sleep(3500) // Ждем завершения движения
            println("=== STARTING ANIMATION AGAIN ===")
            modelHelper.startAnimation(modelInstance, "Running") // Запускаем анимацию движения
        }.start()

        // Удаляем модель через некоторое время
        Thread {
            // Both threads start almost together, so removal comes about 4.5 seconds after the
            // animation restarts. After that, the returned instance refers to a removed model.
            Thread.sleep(8000) // 8 секунд после начала демо
            println("=== REMOVING MODEL ===")
            modelHelper.removeModel(modelInstance)
            println("Model removed from scene")
        }.start()

        return modelInstance
    }

    /**
     * Пример: Интерактивное управление моделью с возможностью удаления
     */
    class InteractiveModelController(
        private val modelHelper: ModelHelper,
        private val modelPath: String
    ) {
        /**
         * Null means no model is loaded; addModel refuses to load another while this is set, so
         * removeModel must come first.
         */
        private var currentModel: ModelHelper.ModelInstance? = null
        /**
         * Reflects only this class's own calls. It starts true because addModel loads with
         * autoAnimate on.
         */
        private var isAnimationRunning = true

        fun addModel(position: Vector3f, scale: Float): Boolean {
            if (currentModel != null) {
                println("Model already exists! Remove it first.")
                return false
            }

            currentModel = modelHelper.loadModel(
                ModelHelper.ModelConfig(
                    modelPath = modelPath,
                    position = position,
                    scale = scale,
                    autoAnimate = true,
                    debugHelpers = false
                )
            )
            isAnimationRunning = true
            return currentModel != null
        }

        fun removeModel(): Boolean {
            // With no model it returns false and changes nothing.
            currentModel?.let {
                modelHelper.removeModel(it)
                currentModel = null
                isAnimationRunning = false
                return true
            }
            return false
        }

        fun toggleAnimation(): Boolean {
            // The flag flips whatever stopAnimation or startAnimation return, and a restart always
            // uses "Walking", not a name given to switchAnimation.
            return currentModel?.let {
                if (isAnimationRunning) {
                    modelHelper.stopAnimation(it)
                    isAnimationRunning = false
                } else {
                    modelHelper.startAnimation(it, "Walking")
                    isAnimationRunning = true
                }
                true
            } ?: false
        }

        fun moveModelTo(newPosition: Vector3f, durationSeconds: Float): Boolean {
            return currentModel?.let {
                modelHelper.moveModel(it, newPosition, durationSeconds)
            } ?: false
        }

        /**
         * Returns startAnimation's result and leaves isAnimationRunning as it was.
         */
        fun switchAnimation(animationName: String): Boolean {
            return currentModel?.let {
                modelHelper.startAnimation(it, animationName)
            } ?: false
        }

        fun isModelLoaded(): Boolean = currentModel != null
        fun isAnimationPlaying(): Boolean = isAnimationRunning
        fun getCurrentModel(): ModelHelper.ModelInstance? = currentModel
    }

    /**
     * Пример: Создание игрового объекта с полным жизненным циклом
     */
    class GamePiece(
        private val modelHelper: ModelHelper,
        private val modelPath: String,
        initialGridPosition: Vector3f,
        private val cellSize: Float
    ) {
        /**
         * Both fields are declared before init, so they are already set when spawn runs from the
         * constructor. Moving init above them would make spawn read an unset grid position.
         */
        private var modelInstance: ModelHelper.ModelInstance? = null
        private var currentGridPosition = initialGridPosition.clone()

        init {
            // Construction tries to load the model at once; isAlive tells the caller whether that
            // worked.
            spawn()
        }

        fun spawn(): Boolean {
            val worldPosition = gridToWorldPosition(currentGridPosition)
            modelInstance = modelHelper.loadModel(
                ModelHelper.ModelConfig(
                    modelPath = modelPath,
                    position = worldPosition,
                    size = Vector3f(cellSize, cellSize, cellSize),
                    autoAnimate = false,
                    debugHelpers = false
                )
            )
            return modelInstance != null
        }

        fun moveToGrid(newGridPosition: Vector3f, moveDurationSeconds: Float): Boolean {
            return modelInstance?.let {
                val worldPosition = gridToWorldPosition(newGridPosition)
                val moved = modelHelper.moveModel(it, worldPosition, moveDurationSeconds)
                // The stored grid position changes only when moveModel accepts the move. The clone
                // keeps later changes to the caller's vector out of this piece.
                if (moved) {
                    currentGridPosition = newGridPosition.clone()
                }
                moved
            } ?: false
        }

        fun startAnimation(animationName: String): Boolean {
            return modelInstance?.let {
                modelHelper.startAnimation(it, animationName)
            } ?: false
        }

        fun stopAnimation(): Boolean {
            return modelInstance?.let {
                modelHelper.stopAnimation(it)
            } ?: false
        }

        fun destroy() {
            modelInstance?.let {
                modelHelper.removeModel(it)
                modelInstance = null
            }
        }

        private fun gridToWorldPosition(gridPos: Vector3f): Vector3f {
            // Scales each axis by cellSize, so grid (2, 3, 0) with cellSize 1.5 gives world (3,
            // 4.5, 0).
            return Vector3f(gridPos.x * cellSize, gridPos.y * cellSize, gridPos.z * cellSize)
        }

        /**
         * Returns a copy, so the position can only change through moveToGrid.
         */
        fun getGridPosition(): Vector3f = currentGridPosition.clone()
        fun isAlive(): Boolean = modelInstance != null
    }

    /**
     * Пример: Группа моделей с синхронизированным управлением
     */
    class AnimatedSceneManager(private val modelHelper: ModelHelper) {
        private val sceneModels = mutableListOf<SceneModel>()

        /**
         * isAnimating is this class's own record, set by addSceneModel and the start/stop-all
         * methods, and is never read from the model.
         */
        data class SceneModel(
            val instance: ModelHelper.ModelInstance,
            val name: String,
            var isAnimating: Boolean
        )

        fun addSceneModel(
            name: String,
            modelPath: String,
            position: Vector3f,
            scale: Float,
            startAnimating: Boolean = true
        ): Boolean {
            val instance = modelHelper.loadModel(
                ModelHelper.ModelConfig(
                    modelPath = modelPath,
                    position = position,
                    scale = scale,
                    autoAnimate = startAnimating,
                    debugHelpers = sceneModels.isEmpty() // Включаем отладку только для первой модели
                )
            )

            // Only successful loads are recorded. After a failed load the list stays empty, so the
            // next call still gets debug helpers.
            return instance?.let {
                sceneModels.add(SceneModel(it, name, startAnimating))
                true
            } ?: false
        }

        fun removeSceneModel(name: String): Boolean {
            // If names repeat, only the first match is removed.
            val model = sceneModels.find { it.name == name }
            return model?.let {
                modelHelper.removeModel(it.instance)
                sceneModels.remove(it)
                true
            } ?: false
        }

        fun stopAllAnimations() {
            sceneModels.forEach {
                if (it.isAnimating) {
                    modelHelper.stopAnimation(it.instance)
                    it.isAnimating = false
                }
            }
        }

        fun startAllAnimations() {
            sceneModels.forEach {
                if (!it.isAnimating) {
                    // Every restart uses "Walking", whatever the model played before.
                    modelHelper.startAnimation(it.instance, "Walking")
                    it.isAnimating = true
                }
            }
        }

        fun moveAllModels(offset: Vector3f, durationSeconds: Float) {
            sceneModels.forEach {
                // add returns a new vector and leaves the spatial's translation as it is. For
                // example, translation (1, 0, 0) plus offset (0, 2, 0) gives the target (1, 2, 0).
                val newPosition = it.instance.spatial.getLocalTranslation().add(offset)
                modelHelper.moveModel(it.instance, newPosition, durationSeconds)
            }
        }

        fun clearScene() {
            sceneModels.forEach {
                modelHelper.removeModel(it.instance)
            }
            // The list is cleared after the loop, because removing entries inside forEach would
            // break the iteration.
            sceneModels.clear()
        }

        fun getModelCount(): Int = sceneModels.size
        fun getModelNames(): List<String> = sceneModels.map { it.name }
    }

    /**
     * Быстрый доступ к создению объектов
     */
    fun createInteractiveModelControl(modelHelper: ModelHelper, modelPath: String): InteractiveModelController {
        return InteractiveModelController(modelHelper, modelPath)
    }

    fun createGamePiece(
        modelHelper: ModelHelper,
        modelPath: String,
        gridPosition: Vector3f,
        cellSize: Float
    ): GamePiece {
        return GamePiece(modelHelper, modelPath, gridPosition, cellSize)
    }

    fun createAnimatedScene(modelHelper: ModelHelper): AnimatedSceneManager {
        return AnimatedSceneManager(modelHelper)
    }
}
