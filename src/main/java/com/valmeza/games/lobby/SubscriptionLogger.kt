/*
 * Logs each subscription subject with the file and line of the code that requested it, taken from
 * a fresh stack trace.
 */
package com.valmeza.games.lobby

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object SubscriptionLogger {
    private val log: Logger = LoggerFactory.getLogger(SubscriptionLogger::class.java)

    fun logSubscription(subject: String) {
        // Frame 1 is the caller of this method
        val callingLine = Throwable().stackTrace[1]
        // fileName can be null and lineNumber negative when that information is missing from the
        // trace, so the message may show "null" or a negative line number.
        val fileName = callingLine.fileName
        val lineNumber = callingLine.lineNumber
        log.info("Subscribing to '$subject' at $fileName:$lineNumber")
    }
}
