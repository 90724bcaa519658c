/*
 * Translates jME raw mouse and touch input into OnClick press and release calls, and ignores
 * joystick, key and motion events. Mouse buttons are forwarded only when isDesktop is true, with
 * the button index passed as the pointer id. Touch DOWN and UP events are forwarded regardless of
 * platform.
 */
package com.valmeza.tetris.ui.states.objs

import com.jme3.input.RawInputListener
import com.jme3.input.event.JoyAxisEvent
import com.jme3.input.event.JoyButtonEvent
import com.jme3.input.event.KeyInputEvent
import com.jme3.input.event.MouseButtonEvent
import com.jme3.input.event.MouseMotionEvent
import com.jme3.input.event.TouchEvent

class TetrisEventListener(private val onclick: OnClick, private val isDesktop: Boolean) : RawInputListener {
    override fun onMouseButtonEvent(evt: MouseButtonEvent) {
        if (isDesktop) {
            if (evt.isPressed) {
                // Mouse coordinates arrive as integers and are converted to floats to match
                // OnClick.
                onclick.onClick(evt.buttonIndex, evt.x.toFloat(), evt.y.toFloat())
            } else if (evt.isReleased) {
                onclick.onRelease(evt.buttonIndex, evt.x.toFloat(), evt.y.toFloat())
            }
        }
    }

    override fun onTouchEvent(evt: TouchEvent) {
        when (evt.type) {
            TouchEvent.Type.DOWN -> onclick.onClick(evt.pointerId, evt.x, evt.y)
            TouchEvent.Type.UP -> onclick.onRelease(evt.pointerId, evt.x, evt.y)
            else -> {
                // Every other touch type is only printed to standard output and is not forwarded.
                print("unsupported type: " + evt.type)
            }
        }
    }

    override fun beginInput() {}
    override fun endInput() {}
    override fun onJoyAxisEvent(evt: JoyAxisEvent) {}

    override fun onJoyButtonEvent(evt: JoyButtonEvent) {}

    override fun onKeyEvent(evt: KeyInputEvent) {}

    override fun onMouseMotionEvent(evt: MouseMotionEvent) {}
}
