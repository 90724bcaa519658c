/*
 * Formats dates as year-month-day hours:minutes and LocalTime values as minutes:seconds, using
 * formatter instances shared across calls.
 */
package com.valmeza.tetris.common

import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date

object TetrisUtils {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
    private val timeFormat = DateTimeFormatter.ofPattern("mm:ss")

    fun formatDate(date: Date): String = dateFormat.format(date)

    /**
     * The mm:ss pattern drops hours, so 01:02:05 prints as 02:05.
     */
    fun formatTime(time: LocalTime): String = time.format(timeFormat)
}
