/*
 * Holds a round touch control's center, radius and callback, plus the ids of pointers currently on
 * it.
 */
package com.valmeza.tetris.logic

import java.util.LinkedHashSet
import java.util.function.Consumer

class CircleButton(
    val name: String,
    val x: Float,
    val y: Float,
    val r: Float,
    val action: Consumer<Boolean>
) {
    var pointers: MutableSet<Int> = LinkedHashSet()
}
