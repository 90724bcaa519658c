package com.valmeza.tetris

import com.valmeza.common.store.JmeLocalStore
import com.valmeza.common.store.LocalStore
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.app.LegacyApplication
import com.jme3.app.state.AppState
import com.jme3.audio.AudioRenderer
import com.jme3.input.InputManager
import com.jme3.input.event.KeyInputEvent
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.system.AppSettings
import com.jme3.system.JmeContext
import com.simsilica.lemur.Button
import com.simsilica.lemur.GuiGlobals
import com.simsilica.lemur.Label
import com.simsilica.lemur.focus.FocusManagerState
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/** Starts the real TetrisUI in jME's headless context and runs test code on its thread. */
class HeadlessTetris(
    val store: LocalStore = JmeLocalStore(AppSettings(true), "tetris.test.${UUID.randomUUID()}"),
) : AutoCloseable {
    val openedUrls = mutableListOf<String>()
    val ui = TetrisUI({ openedUrls.add(it) }, {}, store, "test")

    init {
        val settings = AppSettings(true)
        settings.width = 400
        settings.height = 900
        settings.frameRate = 60
        ui.setSettings(settings)
        ui.isShowSettings = false
        ui.readyForHeadless { appThread = Thread.currentThread() }
        ui.start(JmeContext.Type.Headless)
    }

    @Volatile private var appThread: Thread? = null

    fun <T> onApp(block: () -> T): T =
        // Wrapped, as jME's task reports a null result as a timeout.
        if (Thread.currentThread() == appThread) block() else ui.enqueue(Callable { listOf(block()) }).get(20, TimeUnit.SECONDS)[0]

    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!onApp(condition)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** The labels shown in the GUI, buttons included, in scene order. */
    fun labels(): List<Label> = onApp {
        val found = mutableListOf<Label>()
        fun walk(s: Spatial) {
            if (s is Label) found.add(s)
            if (s is Node) s.children.forEach(::walk)
        }
        walk(ui.guiNode)
        found
    }

    /** The buttons shown in the GUI, by their text. */
    fun buttons(): Map<String, Button> = labels().filterIsInstance<Button>().associateBy { it.text }

    /** A key press or release as the keyboard would deliver it to the input manager. */
    fun key(code: Int, pressed: Boolean = true) = onApp {
        val permit = InputManager::class.java.getDeclaredField("eventsPermitted").apply { isAccessible = true }
        permit.set(ui.inputManager, true)
        ui.inputManager.onKeyEvent(KeyInputEvent(code, ' ', pressed, false))
        permit.set(ui.inputManager, false)
    }

    fun <T : AppState> state(type: Class<T>): T? = onApp { ui.stateManager.getState(type) }

    /** Waits until a state of the type is attached and initialized, and returns it. */
    fun <T : AppState> awaitState(type: Class<T>): T {
        await(type.simpleName) { state(type)?.isInitialized == true }
        return state(type)!!
    }

    fun click(text: String) {
        await("button '$text'") { buttons().containsKey(text) }
        onApp { buttons().getValue(text).click() }
    }

    override fun close() {
        ui.stop()
    }
}

/**
 * Readies an application for jME's headless context before it starts: Lemur leaves out its focus
 * manager there, while the screens ask for focus, and there is no audio renderer, so the game's
 * sounds play into a silent one. Runs before the first state update.
 */
fun LegacyApplication.readyForHeadless(onAppThread: () -> Unit = {}) {
    enqueue {
        onAppThread()
        GuiGlobals::class.java.getDeclaredField("focusState").apply { isAccessible = true }
            .set(GuiGlobals.getInstance(), FocusManagerState())
        LegacyApplication::class.java.getDeclaredField("audioRenderer").apply { isAccessible = true }
            .set(this, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AudioRenderer::class.java)) { _, m, _ ->
                if (m.returnType == java.lang.Float.TYPE) 0f else null
            })
    }
}
