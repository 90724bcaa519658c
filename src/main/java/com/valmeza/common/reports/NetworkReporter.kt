/*
 * Turns LocalCounter network tallies into a StatReport at most once per 60-second window.
 * getReportOrNull compares now with the stored window start, computes per-second rates over the
 * elapsed time, then clears the counters and restarts the window, so the next report covers only
 * traffic after this one.
 */
package com.valmeza.common.reports

import com.valmeza.common.counter.LocalCounter
import com.valmeza.common.nats.NetworkStatistics
import com.valmeza.common.nats.StatReport

class NetworkReporter {

    /**
     * Window length in milliseconds, checked against now minus the stored start time.
     */
    private val blockSize= 60000

    fun getReportOrNull():StatReport? {
        val now = System.currentTimeMillis()

        if (now - LocalCounter.get(NetworkStatistics.current + NetworkStatistics.startTime) < blockSize) {
            return null
        }

        // The report must be built before resetCurrent, which zeroes the counters it reads.
        val report = makeReportCurrent(now)
        resetCurrent()

        return report

    }

    private fun makeReportCurrent(now:Long): StatReport {

        // Elapsed milliseconds become seconds; 90,000 ms gives 90.0, so 4,500,000 sent bytes
        // reports 50,000 per second.
        val time: Float = (now - LocalCounter.get(NetworkStatistics.current + NetworkStatistics.startTime))/1000.0F

        val sentPerSecond = LocalCounter.get(NetworkStatistics.current + NetworkStatistics.dataSentBytes)/time
        val receivedPerSecond = LocalCounter.get(NetworkStatistics.current + NetworkStatistics.dataReceivedBytes)/time

        return StatReport(
                time.toLong(),
                sentPerSecond.toLong(),
                receivedPerSecond.toLong(),
                LocalCounter.get(NetworkStatistics.current + NetworkStatistics.sendPackages)/time,
                LocalCounter.get(NetworkStatistics.current + NetworkStatistics.receivedPackages)/time)
    }

    private fun resetCurrent() {

        LocalCounter.clear(NetworkStatistics.current + NetworkStatistics.dataSentBytes)
        LocalCounter.clear(NetworkStatistics.current + NetworkStatistics.sendPackages)
        LocalCounter.clear(NetworkStatistics.current + NetworkStatistics.dataReceivedBytes)
        LocalCounter.clear(NetworkStatistics.current + NetworkStatistics.receivedPackages)
        LocalCounter.set(NetworkStatistics.current + NetworkStatistics.startTime, System.currentTimeMillis());

    }
}
