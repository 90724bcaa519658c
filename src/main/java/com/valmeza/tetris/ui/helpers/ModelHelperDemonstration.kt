package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Demonstration class that shows how to use the ModelHelper utility
 *
 * This class demonstrates various features of the ModelHelper including:
 * - Model loading and positioning
 * - Animation playback
 * - Smooth movement animation
 *
 */
class ModelHelperDemonstration(
    private val modelHelper: ModelHelper,
    private val executeOnMainThread: (Runnable) -> Unit
) {
    /**
     * Demonstrate the ModelHelper features
     */
    fun demonstrateModelFeatures(modelInstance: ModelHelper.ModelInstance) {
        // The demo changes instance state on a fixed timeline, at 3, 5, 8, 12, 16 and 18 seconds.
        log.info("Starting ModelHelper feature demonstration")

        // Every thread starts at the same moment, so each delay counts from this point and does
        // not follow the previous step. Changing one delay can reorder the steps.
        executeOnMainThread(Runnable {
            // Set up demonstration sequence with delays
            Thread {
                // After 3 seconds, stop the animation
                Thread.sleep(3000)
                // Each sleeping thread is not the main thread, so it posts its scene change back
                // through executeOnMainThread.
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Stopping animation ===")
                    modelHelper.stopAnimation(modelInstance)
                })
            }.start()

            Thread {
                // After 5 seconds, move model smoothly
                Thread.sleep(5000)
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Moving model smoothly ===")
                    val newPosition = Vector3f(200f, 600f, 5f)
                    // The 2.5 s move that starts at 5 s finishes at 7.5 s, before the Running
                    // animation starts at 8 s.
                    modelHelper.moveModel(modelInstance, newPosition, 2.5f) // 2.5 second transition
                })
            }.start()

            Thread {
                // After 8 seconds, start the Running animation
                Thread.sleep(8000)
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Starting Running animation ===")
                    modelHelper.startAnimation(modelInstance, "Running")
                })
            }.start()

            Thread {
                // After 12 seconds, move to different location smoothly
                Thread.sleep(12000)
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Moving model to third position ===")
                    val finalPosition = Vector3f(400f, 200f, 5f)
                    // The 3 s move that starts at 12 s finishes at 15 s, one second before the
                    // removal at 16 s.
                    modelHelper.moveModel(modelInstance, finalPosition, 3f) // 3 second transition
                })
            }.start()

            Thread {
                // After 16 seconds, demonstrate model removal
                Thread.sleep(16000)
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Removing model ===")
                    modelHelper.removeModel(modelInstance)
                })
            }.start()

            Thread {
                // After 18 seconds, re-add the model
                Thread.sleep(18000)
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Adding model back ===")
                    val config = ModelHelper.ModelConfig(
                        modelPath = "models/bug.glb",
                        initialPosition = Vector3f(300f, 300f, 5f),
                        targetSize = 200f,
                        autoStartAnimation = true,
                        animationName = "Walking",
                        loopAnimation = false
                    )
                    // This loads a fresh instance from the config. The result is not stored, and
                    // the earlier modelInstance is not reused. Walking plays once, because
                    // loopAnimation is false.
                    modelHelper.loadModel(config)
                    log.info("=== DEMO: ModelHelper feature demonstration complete ===")
                })
            }.start()
        })
    }

    companion object {
        /**
         * The logger is keyed to the Companion class, so its name ends in $Companion rather than
         * the outer class name.
         */
        private val log: Logger = LoggerFactory.getLogger(Companion::class.java)
    }
}
