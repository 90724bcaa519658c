/*
 * Holds one level's number, its tick time and the elapsed time it ends at.
 */
package com.valmeza.tetris.ui

class LevelTiming(
    val level: Int,
    val tickTime: Long,
    val durTill: Long
)
