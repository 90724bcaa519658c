/*
 * Splits a dot-separated subject into pieces so callers can read its last or second-to-last token.
 */
package com.valmeza.common.nats

class SubjectInfo(val queue: String) {
    val pieces : Array<String> = queue.split(".").toTypedArray()
    fun last(): String {
        return pieces.last()
    }

    fun clientId(): String {
        return last()
    }

    fun beforeLast(): String {
        // A subject with no dot has one piece, so index -1 throws here.
        return pieces[pieces.lastIndex-1]
    }

    fun queue(): String {
        return queue
    }
}
