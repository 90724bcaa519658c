/*
 * Routes added children into an inner container that is attached only while isVisible is true, so
 * toggling isVisible shows or hides all children together, starting hidden. Both containers use
 * zero insets.
 */
package com.valmeza.tetris.ui.states.objs

import com.jme3.scene.Node
import com.simsilica.lemur.Container
import com.simsilica.lemur.Insets3f

class SwitchableContainer : Container() {

    private val innerContainer = Container()

    // Shows or hides the inner container that holds all added children
    var isVisible = false
        set(value) {
            field = value
            if (value) {
                // Calls super because the addChild override would otherwise add innerContainer
                // into itself.
                super.addChild(innerContainer)
            } else {
                innerContainer.removeFromParent()
            }
        }

    init {
        innerContainer.setInsets(Insets3f(0f, 0f, 0f, 0f))
        setInsets(Insets3f(0f, 0f, 0f, 0f))
    }

    override fun <T : Node> addChild(child: T, vararg constraints: Any?): T {
        return innerContainer.addChild(child, *constraints)
    }
}
