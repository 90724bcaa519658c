package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f

object QuickModelOperations {

    /**
     * Быстрый способ загрузить, переместить и удалить модель
     */
    fun loadMoveRemove(
        modelHelper: ModelHelper,
        modelPath: String,
        startPos: Vector3f,
        endPos: Vector3f,
        moveDuration: Float,
        totalDisplayTime: Float
    ) {
        val model = modelHelper.loadModel(
            ModelHelper.ModelConfig(
                modelPath = modelPath,
                position = startPos,
                scale = 150f,
                autoAnimate = true
            )
        )

        // Nothing is scheduled when loading fails.
        model?.let {
            // Перемещаем через 1 секунду
            Thread {
                // Both delays count from load time, so a totalDisplayTime under 1 + moveDuration
                // removes the model before the move ends.
                Thread.sleep(1000)
                modelHelper.moveModel(it, endPos, moveDuration)
            }.start()

            // Удаляем через общее время отображения
            Thread {
                // Converts seconds to milliseconds; for example, 2.5 gives 2500.
                Thread.sleep((totalDisplayTime * 1000).toLong())
                modelHelper.removeModel(it)
            }.start()
        }
    }

    /**
     * Быстрый способ создать бегущую модель с движением
     */
    fun createBouncingModel(
        modelHelper: ModelHelper,
        modelPath: String,
        centerPos: Vector3f,
        bounceDistance: Float,
        bounceSpeed: Float
    ) {
        val model = modelHelper.loadModel(
            ModelHelper.ModelConfig(
                modelPath = modelPath,
                position = centerPos,
                scale = 100f,
                autoAnimate = true
            )
        )

        model?.let {
            // The loop ends once the model is removed, and the daemon thread does not hold the
            // program open. Targets alternate between centerPos.x plus and minus bounceDistance,
            // starting to the right.
            Thread {
                var movingRight = true
                while (it.spatial.parent != null) {
                    // bounceSpeed is both the wait in seconds and the move duration. For example,
                    // 0.8 waits 800 ms, then moves over 0.8 s.
                    Thread.sleep((1000 * bounceSpeed).toLong())

                    val targetPos = if (movingRight) {
                        Vector3f(centerPos.x + bounceDistance, centerPos.y, centerPos.z)
                    } else {
                        Vector3f(centerPos.x - bounceDistance, centerPos.y, centerPos.z)
                    }

                    modelHelper.moveModel(it, targetPos, bounceSpeed)
                    movingRight = !movingRight
                }
            }.apply { isDaemon = true }.start()
        }
    }
}
