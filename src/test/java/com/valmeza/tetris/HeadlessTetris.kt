package com.valmeza.tetris

import com.valmeza.common.store.JmeLocalStore
import com.valmeza.common.store.LocalStore
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.system.AppSettings
import com.jme3.system.JmeContext
import com.simsilica.lemur.Button
import com.simsilica.lemur.GuiGlobals
import com.simsilica.lemur.focus.FocusManagerState
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/** Starts the real TetrisUI in jME's headless context and runs test code on its thread. */
class HeadlessTetris(
    val store: LocalStore = JmeLocalStore(AppSettings(true), "app.tetris.test"),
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
        // Lemur leaves out its focus manager in a headless context, while the screens ask for
        // focus; this runs before the first state update.
        ui.enqueue {
            GuiGlobals::class.java.getDeclaredField("focusState").apply { isAccessible = true }
                .set(GuiGlobals.getInstance(), FocusManagerState())
        }
        ui.start(JmeContext.Type.Headless)
    }

    fun <T> onApp(block: () -> T): T = ui.enqueue(Callable { block() }).get(20, TimeUnit.SECONDS)

    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!onApp(condition)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** The buttons shown in the GUI, by their text. */
    fun buttons(): Map<String, Button> = onApp {
        val found = linkedMapOf<String, Button>()
        fun walk(s: Spatial) {
            if (s is Button) found[s.text] = s
            if (s is Node) s.children.forEach(::walk)
        }
        walk(ui.guiNode)
        found
    }

    fun click(text: String) {
        await("button '$text'") { buttons().containsKey(text) }
        onApp { buttons().getValue(text).click() }
    }

    override fun close() {
        ui.stop()
    }
}
