/*
 * Rate-limits repeated inputs: each allowed action keeps its last firing time and a minimum gap of
 * 100 ms, or 50 ms for DOWN. A zero timestamp means disarmed. cock stamps the action and runs its
 * callback once, process then reruns it only after the gap and restamps it, and disable sets the
 * stamp back to zero.
 */
package com.valmeza.tetris.logic

class ActiveActions {
    val allowedActions: List<String> = listOf(DOWN, LEFT, RIGHT, DOWN_HARD)
    private val lastProcessed: MutableMap<String, Long> = LinkedHashMap()
    private val processTimeout: MutableMap<String, Long> = LinkedHashMap()

    private val ACTION_TO: Long = 100

    init {
        allowedActions.forEach{ it: String ->
            lastProcessed[it] = 0L
            processTimeout[it] = ACTION_TO
        }
        processTimeout[DOWN] = ACTION_TO / 2
    }

    fun isAllowed(action: String): Boolean {
        return allowedActions.contains(action)
    }

    fun disable(action: String) {
        if (isAllowed(action)) {
            lastProcessed[action] = 0L
        }
    }

    fun cock(action: String, process: Runnable) {
        cock(action)
        process.run()
    }

    private fun cock(action: String) {
        lastProcessed[action] = now()
    }

    private fun now(): Long {
        return System.currentTimeMillis()
    }

    fun isReady(action: String): Boolean {
        // Only valid for names in allowedActions, since others have no map entries. Example: DOWN
        // stamped at 1000 is not ready at 1040 (40 ≤ 50) but is ready at 1060.
        return lastProcessed[action] != 0L && now() - lastProcessed[action]!! > processTimeout[action]!!
    }

    fun process(action: String, process: Runnable) {
        if (isReady(action)) {
            process.run()
            cock(action)
        }
    }

    companion object {
        const val LEFT: String = "Left"
        const val RIGHT: String = "Right"
        const val DOWN: String = "Down"
        const val CLICK: String = "Click"
        const val DOWN_HARD: String = "Down_Hard"
        const val ROTATE: String = "Rotate"
    }
}
