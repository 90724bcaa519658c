/*
 * Creates threads named from the prefix and a shared counter, and wraps each task so any Throwable
 * it throws is logged instead of ending the thread uncaught.
 */
package com.valmeza.games.lobby.service

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AThreadFactory(val prefix: String) : ThreadFactory {
    val log: Logger = LoggerFactory.getLogger(AThreadFactory::class.java)
    /**
     * The first thread's name ends in 1, so prefix "net" gives "net = 1", then "net = 2".
     */
    val counter = AtomicInteger(0)

    override fun newThread(r: Runnable): Thread {
        return Thread({
            try {
                r.run()
            } catch (t: Throwable) {
                log.error("error", t)
            }
        }, "$prefix = ${counter.incrementAndGet()}")
    }
}
