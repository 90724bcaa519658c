/*
 * Builds twelve level timings whose tick time shrinks tenfold-percent each step, and maps elapsed
 * time to startingLevel plus the matching level.
 */
package com.valmeza.tetris.ui

import com.valmeza.tetris.logic.figure.DefGlassSizes

class LevelTimingBlock(
    val startingLevel: Int,
    val levelDuration: Long = DefGlassSizes.LEVEL_DURATION
) {
    val levels = mutableMapOf<Int, LevelTiming>().apply {
        var tickTime = 1000L
        repeat(12) {
            put(it, LevelTiming(it, tickTime, (it + 1) * levelDuration))
            // Truncating to Long gives tick times 1000, 900, 810 for levels 0 to 2.
            tickTime = (tickTime * 0.9).toLong()
        }
    }

    fun getLevel(time: Long): Int {
        val max = levels[11]!!
        // At or beyond 12 * levelDuration this returns startingLevel + 11.
        if (time >= max.durTill)
            return startingLevel + max.level
        // The window with the smallest durTill above time wins, which is the window containing
        // time.
        return startingLevel + levels.values
            .filter { time < it.durTill }
            .sortedBy { it.durTill - time }
            .first()
            .level
    }
}
