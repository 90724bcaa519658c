/*
 * Wraps a no-argument lambda as a Lemur Action that runs it whenever a button executes it.
 */
package com.valmeza.tetris.ui.states.objs

import com.simsilica.lemur.Action
import com.simsilica.lemur.Button

class ClickAction(name: String, private val action: () -> Unit) : Action(name) {
    override fun execute(source: Button) {
        action.invoke()
    }
}
