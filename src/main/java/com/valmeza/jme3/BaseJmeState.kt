/*
 * A base app state that, in initialize, stores the application's camera, nodes, asset manager and
 * messages, and registers itself under its name in a map shared by all subclasses so other states
 * can attach it by name. A single-thread executor is created on the first executor() call. Cleanup
 * shuts it down and clears the field, so a later call builds a new one. Switching detaches the
 * attached state of this class, then attaches the new one.
 */
package com.valmeza.jme3

import com.valmeza.app.JmeApplication
import com.valmeza.messages.Messages
import com.jme3.app.Application
import com.jme3.app.state.AppState
import com.jme3.app.state.BaseAppState
import com.jme3.asset.AssetManager
import com.jme3.renderer.Camera
import com.jme3.scene.Node
import com.jme3.system.JmeSystem
import com.jme3.system.Platform
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class BaseJmeState(val name: String) : BaseAppState() {

    companion object {
        @JvmStatic
        protected val log: Logger = LoggerFactory.getLogger(Companion::class.java)
        /**
         * A later state with the same name replaces the earlier entry, and cleanup does not remove
         * it.
         */
        protected val states = mutableMapOf<String, BaseJmeState>()
    }

    protected lateinit var app: JmeApplication
    protected lateinit var assetManager: AssetManager
    protected lateinit var camera: Camera
    private var executor: ExecutorService? = null
    protected lateinit var guiNode: Node
    protected lateinit var messages: Messages
    protected lateinit var rootNode: Node

    override fun initialize(app: Application) {
        // Throws ClassCastException if the running application is not a JmeApplication.
        this.app = app as JmeApplication
        messages = this.app.messages
        camera = this.app.getCamera()
        guiNode = this.app.getGuiNode()
        rootNode = this.app.getRootNode()
        assetManager = this.app.getAssetManager()
        states[name] = this
    }

    override fun onEnable() {
    }

    override fun onDisable() {
    }

    protected fun executor(): ExecutorService {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor()
        }
        return executor!!
    }

    override fun cleanup(app: Application) {
        log.info("cleanup")
        executor?.shutdown()
        executor = null
    }

    protected fun switchState(newState: BaseAppState) {
        // The lookup uses this object's runtime class, so it detaches whatever state of that class
        // the state manager returns.
        detachState()
        attachState(newState)
    }

    protected fun attachState(newState: BaseAppState) {
        app.stateManager.attach(newState)
    }

    protected fun attachState(stateName: String) {
        val state = states[stateName]
        // A name is only found after that state's initialize has run; unknown names are logged and
        // skipped.
        if (state == null) {
            log.warn("Not found state $stateName to attach")
            return
        }
        app.stateManager.attach(state)
    }

    protected fun detachState() {
        detachState(this::class.java)
    }

    protected fun detachState(clazz: Class<out AppState>) {
        val stateManager = app.stateManager
        stateManager.detach(stateManager.getState(clazz))
    }

    protected fun isAndroid(): Boolean {
        return JmeSystem.getPlatform().os == Platform.Os.Android
    }

    fun updateContentDescription(description: String) {

    }
}
