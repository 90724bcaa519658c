/*
 * Keeps a process-wide clock in float seconds: initTime ties a given float time to the current
 * System.nanoTime reading, and each later reading adds the elapsed seconds to that anchor.
 */
package com.valmeza.common.time

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LocalTime {

    companion object {

        val log: Logger = LoggerFactory.getLogger(Companion::class.java)

        var startFloatTime: Float = 0f

        private var startNanoTime: Long = System.nanoTime()

        fun initTime(time: Float) {
            startFloatTime = time
            startNanoTime = System.nanoTime()
            log.debug("startFloatTime: {}", startFloatTime)
        }

        fun currentFloatTime() = currentFloatTime(System.nanoTime())

        /**
         * Example: after initTime(10f), a reading taken 2.5e9 ns later gives 10 + 2.5 = 12.5.
         */
        fun currentFloatTime(nano:Long) = nano2float(nano - startNanoTime)

        private fun nano2float(time: Long) = (startFloatTime + time / 1000000000f)

        private fun float2nano(time: Float) = (time * 1000000000).toLong()

    }

}
