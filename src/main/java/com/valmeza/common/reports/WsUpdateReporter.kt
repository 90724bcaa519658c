/*
 * Applies the same windowed pattern to update rates: after 60 seconds it divides the world and ws
 * update counters by elapsed seconds, returns the rates as strings in a map, then clears both
 * counters and restarts the window.
 */
package com.valmeza.common.reports

import com.valmeza.common.counter.LocalCounter

class WsUpdateReporter {
    private val blockSize = 60000

    companion object {
        /**
         * These keys are mutable, so reassigning one makes every instance read a different
         * counter.
         */
        var updateStartTime="update.startTime"
        var updateWorld="world.update"
        var updateWs="ws.update"
    }

    fun getReportOrNull(): Map<String, String>? {

        val now = System.currentTimeMillis()

        if (now - LocalCounter.get(updateStartTime) < blockSize) {
            return null
        }


        val report = makeReportCurrent(now)
        resetCurrent()

        return report
    }

    private fun makeReportCurrent(now: Long): Map<String, String> {

        // Example: 120,000 ms elapsed with 2,400 world updates reports "20.0".
        val time = (now - LocalCounter.get(updateStartTime)) / 1000.0F

        val worldUpdatePerSecond = LocalCounter.get(updateWorld) / time
        val wsUpdatePerSecond = LocalCounter.get(updateWs) / time

        return mapOf<String, String>(
                "worldUpdatePerSecond" to worldUpdatePerSecond.toString(),
                "wsUpdatePerSecond" to wsUpdatePerSecond.toString(),
        )
    }

    private fun resetCurrent() {
        LocalCounter.clear(updateWs)
        LocalCounter.clear(updateWorld)
        LocalCounter.set(updateStartTime, System.currentTimeMillis());
    }
}
