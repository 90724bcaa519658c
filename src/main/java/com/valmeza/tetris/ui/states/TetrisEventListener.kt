/*
 * Turns jME raw touch input into OnClick calls: DOWN becomes onClick and UP becomes onRelease,
 * each with pointer id and screen coordinates. Other touch types are only printed. Keyboard, mouse
 * and joystick callbacks are empty, so only touch events reach OnClick.
 */
package com.valmeza.tetris.ui.states

import com.jme3.input.RawInputListener
import com.jme3.input.event.JoyAxisEvent
import com.jme3.input.event.JoyButtonEvent
import com.jme3.input.event.KeyInputEvent
import com.jme3.input.event.MouseButtonEvent
import com.jme3.input.event.MouseMotionEvent
import com.jme3.input.event.TouchEvent

class TetrisEventListener(private val onclick: OnClick) : RawInputListener {


    override fun onTouchEvent(evt: TouchEvent) {
        when (evt.getType()) {
            TouchEvent.Type.DOWN -> onclick.onClick(evt.getPointerId(), evt.getX(), evt.getY())
            TouchEvent.Type.UP -> onclick.onRelease(evt.getPointerId(), evt.getX(), evt.getY())
            else -> print("unsupported type: ${evt.getType()}")
        }
    }

    /**
     * The batch begin and end hooks need no work because each touch is forwarded as soon as it
     * arrives.
     */
    override fun beginInput() {

    }

    override fun endInput() {

    }

    override fun onJoyAxisEvent(evt: JoyAxisEvent) {

    }

    override fun onJoyButtonEvent(evt: JoyButtonEvent) {

    }

    override fun onKeyEvent(evt: KeyInputEvent) {

    }

    override fun onMouseButtonEvent(evt: MouseButtonEvent) {

    }

    override fun onMouseMotionEvent(evt: MouseMotionEvent) {

    }


}
