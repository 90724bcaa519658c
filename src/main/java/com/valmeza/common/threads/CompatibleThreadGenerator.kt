/*
 * Builds named threads around a Runnable; startThread reuses pausedThread, then starts the thread
 * before returning it.
 */
package com.valmeza.common.threads

class CompatibleThreadGenerator: ThreadGenerator {

    override fun pausedThread(name: String, run: Runnable): Thread {
        return Thread(run, name)
    }

    override fun startThread(name: String, run: Runnable): Thread {
        val thread = pausedThread(name, run)
        thread.start()
        return thread
    }

}
