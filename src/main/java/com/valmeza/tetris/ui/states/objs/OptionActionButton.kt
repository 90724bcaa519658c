/*
 * A Lemur ActionButton subtype, built from a given Action, that adds no behavior.
 */
package com.valmeza.tetris.ui.states.objs

import com.simsilica.lemur.Action
import com.simsilica.lemur.ActionButton

class OptionActionButton(action: Action) : ActionButton(action)
