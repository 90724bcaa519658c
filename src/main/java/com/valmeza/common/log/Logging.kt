/*
 * Provides a per-type SLF4J logger and initLog, which sends java.util.logging records through
 * SLF4J.
 */
package com.valmeza.common.log

import java.util.logging.Level

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.bridge.SLF4JBridgeHandler

/**
 * The logger is named after the static type T, not the receiver's runtime class.
 */
inline fun <reified T> T.logger() : Logger = LoggerFactory.getLogger(T::class.java)

fun initLog() {
    // Redirect JUL to SLF4J
    SLF4JBridgeHandler.removeHandlersForRootLogger()
    SLF4JBridgeHandler.install()
    // FINEST lets every JUL record reach SLF4J, whose own configuration then filters them.
    java.util.logging.Logger.getLogger("").level = Level.FINEST
}
