/*
 * Keeps a per-state set of named Lemur Container windows and lays them out relative to the camera
 * size. `win` lazily creates and caches a container by name, and `center` scales and positions it
 * against the camera's current width and height. `onDisable` detaches and forgets every cached
 * window, so windows are rebuilt after the state is enabled again.
 */
package com.valmeza.jme3.lemur

import com.valmeza.jme3.BaseJmeState
import com.simsilica.lemur.Container
import com.simsilica.lemur.GuiGlobals
import com.simsilica.lemur.Insets3f

open class BaseLemurState(name: String) : BaseJmeState(name) {
    private val windows: MutableMap<String, Container> = mutableMapOf<String, Container>()
    /**
     * The scale relative to a 720-pixel-high screen; for example, a 1080-high camera gives 1.5.
     */
    val standardScale: Float
        get() = camera.height / 720.0f

    protected fun focus(win: Container) {
        GuiGlobals.getInstance().requestFocus(win);
    }

    protected fun insets(): Insets3f {
        return insets(10.0f)
    }

    /**
     * Insets3f takes top, left, bottom, right, so only the bottom margin varies here.
     */
    protected fun insets(bottom: Float): Insets3f {
        return Insets3f(10.0f, 10.0f, bottom, 10.0f)
    }

    /**
     * For example, a preferred width of 400 on a 1280-wide screen starts at scale 1.78 on a
     * 1280x720 camera. The scale grows by 0.1 until the width reaches 1280. It then drops by 0.05
     * until both sizes fit, and one more 0.05 step leaves a margin.
     */
    protected fun center(win: Container) {
        var scale = standardScale
        var dim = win.preferredSize.clone()
        dim.multLocal(scale)

        val h = camera.height
        val w = camera.width

        // Grow until the window is at least as wide as the screen
        while (dim.x < w.toFloat()) {
            scale += 0.1f
            dim = win.preferredSize.clone()
            dim.multLocal(scale)
        }
        // Then shrink until it fits in both dimensions
        while (dim.x > w.toFloat() || dim.y > h.toFloat()) {
            scale -= 0.05f
            dim = win.preferredSize.clone()
            dim.multLocal(scale)
        }

        scale -= 0.05f
        dim = win.preferredSize.clone()
        dim.multLocal(scale)

        // Lemur panels hang downward from their translation, so the top edge sits half the scaled
        // height above mid-screen. `h / 2` is integer division.
        val y = h / 2 + dim.y / 2.0f

        win.setLocalTranslation((w - dim.x) / 2, y, 0.0f)
        win.setLocalScale(scale)
    }

    /**
     * The same name always returns the same cached container.
     */
    protected fun win(name: String): Container {
        var win = windows[name]
        if (win == null) {
            win = Container()
            windows[name] = win
        }
        return win
    }

    override fun onDisable() {
        log.info("onDisable")

        // Detach before clearing so no window stays attached once the map forgets it.
        windows.values.forEach { it.removeFromParent() }
        windows.clear()

        super.onDisable()
    }
}
