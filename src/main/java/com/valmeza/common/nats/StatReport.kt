/*
 * Holds one window's network rates; NetworkReporter fills the interval in whole seconds and
 * truncates byte rates to Long.
 */
package com.valmeza.common.nats

data class StatReport(
        val timeInterval: Long,
        val sentBytesPerSecond:Long,
        val receivedBytesPerSecond:Long,
        val sendPackagePerSecond:Float,
        val receivedPackagePerSecond:Float,
) {
}
