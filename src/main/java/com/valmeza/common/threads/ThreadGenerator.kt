/*
 * Contract for building named threads around a Runnable, either unstarted or already started.
 */
package com.valmeza.common.threads

interface ThreadGenerator {
    fun pausedThread(name: String, run:Runnable): Thread
    fun startThread(name: String, run:Runnable): Thread
}
