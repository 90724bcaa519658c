/*
 * Records network traffic in named counters through LocalCounter.inc, keeping each figure under
 * both a "current." and a "total." key. Each sent or received call adds the byte size and one
 * package. For example, sent(120) raises current.dataSentBytes and total.dataSentBytes by 120, and
 * current.sendPackages and total.sendPackages by 1.
 */
package com.valmeza.common.nats

import com.valmeza.common.counter.LocalCounter.Companion.inc

class NetworkStatistics {

    companion object {
        var startTime = "startTime"

        var dataSentBytes = "dataSentBytes"
        var dataReceivedBytes = "dataReceivedBytes"

        var sendPackages = "sendPackages"
        var receivedPackages = "receivedPackages"

        var current = "current."
        var total = "total."
    }

    fun sent(size: Long) {
        inc(current + dataSentBytes, size)
        inc(total + dataSentBytes, size)

        inc(current + sendPackages)
        inc(total + sendPackages)
    }

    fun received(size: Long) {
        inc(current + dataReceivedBytes, size)
        inc(total + dataReceivedBytes, size)

        inc(current + receivedPackages)
        inc(total + receivedPackages)
    }
}
