/*
 * Loads 3D models through the jME asset manager, positions and sizes them, starts an animation,
 * attaches them to the root node and keeps a list of what it loaded. loadModel runs the steps in a
 * fixed order: load, translate, scale, search the hierarchy for an animation control, start a
 * clip, attach, then add lights at most once per helper. The returned ModelInstance is the handle
 * that the start, stop, move, update and remove methods take. The lights go on the root node, and
 * neither removeModel nor removeAllModels takes them off.
 */
package com.valmeza.tetris.ui.helpers

import com.jme3.anim.AnimComposer
import com.jme3.animation.AnimControl
import com.jme3.animation.LoopMode
import com.jme3.asset.AssetManager
import com.jme3.bounding.BoundingBox
import com.jme3.light.AmbientLight
import com.jme3.light.DirectionalLight
import com.jme3.math.ColorRGBA
import com.jme3.math.FastMath
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl
import org.slf4j.LoggerFactory

class ModelHelper(
    private val assetManager: AssetManager,
    private val rootNode: Node
) {

    companion object {
        /**
         * Inside the companion object, this refers to the companion, so the logger is named after
         * the companion class.
         */
        private val log = LoggerFactory.getLogger(this::class.java)
    }

    /**
     * When both are set, exactSize wins over uniformScale; when neither is set, the model keeps
     * its loaded scale. preferredAnimation is used only if a clip with that exact name exists.
     */
    data class ModelConfig(
        val path: String,
        val position: Vector3f = Vector3f.ZERO,
        val exactSize: Vector3f? = null,
        val uniformScale: Float? = null,
        val autoStartAnimation: Boolean = true,
        val preferredAnimation: String? = null,
        val addLighting: Boolean = true
    )

    /**
     * At most one of animComposer and animControl is non-null, because findAnimationControls never
     * returns both. path is the config path and is used only for logging.
     */
    data class ModelInstance(
        val spatial: Spatial,
        val animComposer: AnimComposer?,
        val animControl: AnimControl?,
        val path: String
    )

    /**
     * Holds only models that loaded without an exception, in load order. Because ModelInstance is
     * a data class, remove matches by equality of all four fields.
     */
    private val loadedModels = mutableListOf<ModelInstance>()
    /**
     * Set once and never reset, so only the first model that asks for lighting adds lights.
     */
    private var lightsAdded = false

    /**
     * Any exception during the steps is logged and turned into a null return, so callers must
     * check for null.
     */
    fun loadModel(config: ModelConfig): ModelInstance? {
        try {
            log.info("Loading model: ${config.path}")

            // Load the model
            val model = assetManager.loadModel(config.path)

            // Apply position
            model.localTranslation = config.position

            // Apply scale or exact size
            when {
                // An exact size overrides the uniform scale, and setExactSize sizes the model's
                // current bounds on each axis.
                config.exactSize != null -> {
                    setExactSize(model, config.exactSize)
                }

                // Used only when no exact size was given.
                config.uniformScale != null -> {
                    model.setLocalScale(config.uniformScale)
                }
            }

            // Find animation controls
            val (animComposer, animControl) = findAnimationControls(model)

            // Handle animations
            handleAnimations(animComposer, animControl, config)

            // Add to scene
            rootNode.attachChild(model)

            // Add lighting if requested and not already added
            if (config.addLighting && !lightsAdded) {
                addLighting()
                // Set after addLighting returns, so a throwing addLighting leaves the flag false.
                lightsAdded = true
            }

            val modelInstance = ModelInstance(model, animComposer, animControl, config.path)
            // Only instances that got this far are tracked and can be cleared by removeAllModels.
            loadedModels.add(modelInstance)

            log.info("Successfully loaded and displayed model: ${config.path}")
            return modelInstance

        } catch (e: Exception) {
            log.error("Failed to load model: ${config.path}", e)
            return null
        }
    }

    /**
     * The bound's extents are half-sizes, so each is doubled. Example: target (2, 1, 2) with
     * extents (0.5, 0.5, 0.5) at scale 1 gives a size of (1, 1, 1) and a scale of (2, 1, 2).
     */
    private fun setExactSize(model: Spatial, exactSize: Vector3f) {
        // Get the model's bounding box to determine its current size
        model.updateModelBound()
        // The world bound already includes the current scale, so the factors multiply it.
        val bound = model.worldBound

        // Only box bounds can be measured. Any other bound type, or a missing bound, falls through
        // to the reset below.
        if (bound != null && bound is BoundingBox) {
            val currentSize = Vector3f(
                bound.xExtent * 2f,
                bound.yExtent * 2f,
                bound.zExtent * 2f
            )

            log.info("Current model dimensions: $currentSize")

            // Calculate scale factors for each dimension
            val scaleX = if (currentSize.x > 0) exactSize.x / currentSize.x else 1f
            // An axis with zero size, such as the height of a flat plane, keeps factor 1 so there
            // is no division by zero.
            val scaleY = if (currentSize.y > 0) exactSize.y / currentSize.y else 1f
            val scaleZ = if (currentSize.z > 0) exactSize.z / currentSize.z else 1f

            log.info("Scale factors: ($scaleX, $scaleY, $scaleZ)")

            // Apply the calculated scale on top of the current one
            model.setLocalScale(model.localScale.mult(Vector3f(scaleX, scaleY, scaleZ)))

            log.info("Scaled model to exact size - Current: $currentSize, Target: $exactSize, Scale: ($scaleX, $scaleY, $scaleZ)")
        } else {
            log.warn("Could not determine model bounds for exact sizing, using uniform scale of 1.0")
            // This sets an absolute scale of 1 and drops any scale the model already had.
            model.setLocalScale(1.0f)
        }
    }

    /**
     * Depth-first search that returns the first control found, visiting children in list order.
     * depth only sets the log indentation.
     */
    private fun findAnimationControls(spatial: Spatial, depth: Int = 0): Pair<AnimComposer?, AnimControl?> {
        val indent = "  ".repeat(depth)
        log.info("${indent}Checking spatial: ${spatial.name} (${spatial::class.simpleName})")

        // Check for modern AnimComposer
        val animComposer = spatial.getControl<AnimComposer>(AnimComposer::class.java)
        // Check for legacy AnimControl
        val animControl = spatial.getControl<AnimControl>(AnimControl::class.java)

        // A spatial that has both kinds of control yields only the AnimComposer, so the legacy
        // control is ignored.
        if (animComposer != null) {
            log.info("${indent}Found AnimComposer control on '${spatial.name}'")
            return Pair(animComposer, null)
        }

        if (animControl != null) {
            log.info("${indent}Found legacy AnimControl on '${spatial.name}'")
            return Pair(null, animControl)
        }

        // If this spatial doesn't have animation, check its children
        if (spatial is Node) {
            for (child in spatial.children) {
                val (childComposer, childControl) = findAnimationControls(child, depth + 1)
                // The first child subtree that has any control ends the search, and later siblings
                // are not visited.
                if (childComposer != null || childControl != null) {
                    return Pair(childComposer, childControl)
                }
            }
        }

        return Pair(null, null)
    }

    /**
     * Picks the clip to start: the preferred name if it exists, otherwise the first listed.
     * Example: clips Idle and Walk with preferred Run starts Idle.
     */
    private fun handleAnimations(animComposer: AnimComposer?, animControl: AnimControl?, config: ModelConfig) {
        if (animComposer != null) {
            val animationNames = animComposer.animClipsNames
            log.info("Available animations in ${config.path}: ${animationNames.joinToString(", ")}")

            for (name in animationNames) {
                val animClip = animComposer.getAnimClip(name)
                if (animClip != null) {
                    log.info("Animation '${name}': duration = ${animClip.length}s")
                }
            }

            if (config.autoStartAnimation && animationNames.isNotEmpty()) {
                val animToStart = when {
                    config.preferredAnimation != null && animationNames.contains(config.preferredAnimation) ->
                        config.preferredAnimation
                    else -> animationNames.first()
                }

                log.info("Starting animation: $animToStart")
                animComposer.setCurrentAction(animToStart)
            } else if (animationNames.isEmpty()) {
                log.info("No animations found in the model")
            }
        } else if (animControl != null) {
            val animationNames = animControl.animationNames
            log.info("Available animations in ${config.path}: ${animationNames.joinToString(", ")}")

            for (name in animationNames) {
                val anim = animControl.getAnim(name)
                log.info("Animation '${name}': duration = ${anim.length}s")
            }

            if (config.autoStartAnimation && animationNames.isNotEmpty()) {
                val animToStart = when {
                    config.preferredAnimation != null && animationNames.contains(config.preferredAnimation) ->
                        config.preferredAnimation
                    else -> animationNames.first()
                }

                log.info("Starting legacy animation: $animToStart")
                // The legacy path adds a new channel and loops it explicitly, while the composer
                // path relies on setCurrentAction.
                val channel = animControl.createChannel()
                channel.setAnim(animToStart)
                channel.loopMode = LoopMode.Loop
            }
        } else {
            log.info("No animation controls found in model hierarchy")
        }
    }

    /**
     * A dim grey ambient light plus a white directional light. The direction (-1, -1, -1)
     * normalizes to about -0.577 on each axis. Lights on the root node light every attached model.
     */
    private fun addLighting() {
        val ambient = AmbientLight()
        ambient.color = ColorRGBA(0.3f, 0.3f, 0.3f, 1.0f)
        rootNode.addLight(ambient)

        val directional = DirectionalLight()
        directional.direction = Vector3f(-1f, -1f, -1f).normalizeLocal()
        directional.color = ColorRGBA(1.0f, 1.0f, 1.0f, 1.0f)
        rootNode.addLight(directional)

        log.info("Added lighting to scene")
    }

    /**
     * Returns true only when the named clip exists on whichever control the instance has.
     * Otherwise it logs a warning and returns false.
     */
    fun startAnimation(modelInstance: ModelInstance, animationName: String): Boolean {
        return when {
            modelInstance.animComposer != null -> {
                if (modelInstance.animComposer.animClipsNames.contains(animationName)) {
                    log.info("Starting animation '$animationName' on model ${modelInstance.path}")
                    modelInstance.animComposer.setCurrentAction(animationName)
                    true
                } else {
                    log.warn("Animation '$animationName' not found in model ${modelInstance.path}")
                    false
                }
            }
            modelInstance.animControl != null -> {
                if (modelInstance.animControl.animationNames.contains(animationName)) {
                    log.info("Starting legacy animation '$animationName' on model ${modelInstance.path}")
                    // Each successful call adds another channel rather than reusing the one made
                    // at load time.
                    val channel = modelInstance.animControl.createChannel()
                    channel.setAnim(animationName)
                    channel.loopMode = LoopMode.Loop
                    true
                } else {
                    log.warn("Animation '$animationName' not found in model ${modelInstance.path}")
                    false
                }
            }
            else -> {
                log.warn("No animation controls found for model ${modelInstance.path}")
                false
            }
        }
    }

    /**
     * The composer path freezes the current action by setting its speed to zero instead of
     * removing it. It returns true even when nothing was playing.
     */
    fun stopAnimation(modelInstance: ModelInstance): Boolean {
        return when {
            modelInstance.animComposer != null -> {
                log.info("Stopping animation on model ${modelInstance.path}")
                try {
                    val currentAction = modelInstance.animComposer.currentAction
                    if (currentAction != null) {
                        // Stop by setting speed to 0
                        currentAction.speed = 0.0

                        log.info("Stopped animation by setting speed to 0")
                        true
                    } else {
                        log.info("No current animation to stop")
                        true
                    }
                } catch (e: Exception) {
                    log.warn("Could not stop animation cleanly, trying alternative approach: ${e.message}")
                    // Alternative: try to reset the composer
                    try {
                        // Reached only if reading or setting the current action threw.
                        modelInstance.animComposer.reset()
                        true
                    } catch (e2: Exception) {
                        log.error("Failed to stop animation: ${e2.message}")
                        false
                    }
                }
            }
            modelInstance.animControl != null -> {
                log.info("Stopping legacy animation on model ${modelInstance.path}")
                // Stop all channels
                val numChannels = modelInstance.animControl.numChannels
                // Resets every channel on the control, including those added by repeated
                // startAnimation calls.
                for (i in 0 until numChannels) {
                    val channel = modelInstance.animControl.getChannel(i)
                    if (channel != null) {
                        channel.reset(true)
                    }
                }
                true
            }
            else -> {
                log.warn("No animation controls found for model ${modelInstance.path}")
                false
            }
        }
    }

    /**
     * The move starts from the current local translation, so replacing a running move continues
     * from wherever it stopped. The clone keeps later changes to the spatial from changing the
     * start point.
     */
    fun moveModel(modelInstance: ModelInstance, targetPosition: Vector3f, durationSeconds: Float): Boolean {
        return try {
            val currentPosition = modelInstance.spatial.localTranslation.clone()

            // Remove any existing movement control
            val existingControl = modelInstance.spatial.getControl(ModelMovementControl::class.java)
            // Removing the old control first means only one movement runs at a time, so the old
            // and new moves do not both set the translation.
            if (existingControl != null) {
                modelInstance.spatial.removeControl(existingControl)
            }

            // Add new movement control
            val movementControl = ModelMovementControl(currentPosition, targetPosition, durationSeconds)
            modelInstance.spatial.addControl(movementControl)

            log.info("Started smooth movement of model ${modelInstance.path} from $currentPosition to $targetPosition over ${durationSeconds}s")
            true
        } catch (e: Exception) {
            log.error("Failed to start smooth movement for model ${modelInstance.path}", e)
            false
        }
    }

    /**
     * Detaches the spatial and stops tracking it, but leaves the lights and any running movement
     * control as they are.
     */
    fun removeModel(modelInstance: ModelInstance) {
        rootNode.detachChild(modelInstance.spatial)
        loadedModels.remove(modelInstance)
        log.info("Removed model: ${modelInstance.path}")
    }

    fun removeAllModels() {
        // Only tracked models are detached, so other children of the root node stay.
        for (modelInstance in loadedModels) {
            rootNode.detachChild(modelInstance.spatial)
        }
        loadedModels.clear()
        log.info("Removed all models")
    }

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    fun getLoadedModels(): List<ModelInstance> = loadedModels.toList()

    fun updatePosition(modelInstance: ModelInstance, position: Vector3f) {
        modelInstance.spatial.localTranslation = position
        log.info("Updated position of model ${modelInstance.path} to $position")
    }

    fun updateScale(modelInstance: ModelInstance, scale: Float) {
        // Sets an absolute uniform scale, which replaces any per-axis scale from an exact-size
        // call.
        modelInstance.spatial.setLocalScale(scale)
        log.info("Updated scale of model ${modelInstance.path} to $scale")
    }

    fun updateExactSize(modelInstance: ModelInstance, exactSize: Vector3f) {
        // Because the factors multiply the scale already in the world bound, the model ends at the
        // target size whatever its earlier scale was.
        setExactSize(modelInstance.spatial, exactSize)
        log.info("Updated exact size of model ${modelInstance.path} to $exactSize")
    }

    /**
     * Per-frame control that eases the spatial from the start position to the end position over
     * the duration, then removes itself.
     */
    private class ModelMovementControl(
        private val startPosition: Vector3f,
        private val endPosition: Vector3f,
        private val duration: Float
    ) : AbstractControl() {

        private var elapsedTime = 0f
        /**
         * Stops further updates in the same frame after the control has detached itself.
         */
        private var isComplete = false

        override fun controlUpdate(tpf: Float) {
            if (isComplete) return

            elapsedTime += tpf
            // Example: duration 2 and elapsed 0.5 give progress 0.25. With duration 0 and a
            // positive tpf, the ratio is infinite and clamps to 1, so the model jumps to the end
            // on the first update.
            val progress = FastMath.clamp(elapsedTime / duration, 0f, 1f)

            // Smooth step interpolation (ease in and ease out)
            val smoothProgress = smoothStep(progress)

            // Interpolate position
            val currentPosition = Vector3f(startPosition).interpolateLocal(endPosition, smoothProgress)
            // interpolateLocal changes the vector it is called on, so copying startPosition first
            // keeps the start point intact for later frames.
            spatial.localTranslation = currentPosition

            // Check if movement is complete
            if (progress >= 1f) {
                // Completion is judged on the linear progress. smoothStep(1) is exactly 1, so the
                // last frame lands on the end position.
                isComplete = true
                // Remove this control when movement is finished
                spatial.removeControl(this)
            }
        }

        override fun controlRender(rm: RenderManager, vp: ViewPort) {
            // Not needed for movement
        }

        // Smooth step function for easing
        private fun smoothStep(t: Float): Float {
            // Computes 3t² − 2t³, which is flat at 0 and at 1. Example: t = 0.25 gives 0.0625 ×
            // 2.5 = 0.15625, slower than linear at the start.
            return t * t * (3f - 2f * t)
        }

        override fun clone(): Any {
            return super.clone()
        }
    }
}
