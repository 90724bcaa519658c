/*
 * Gives any receiver a logger() extension that returns an SLF4J logger named after its static type
 * T.
 */
package com.valmeza.tetris.common

import org.slf4j.Logger
import org.slf4j.LoggerFactory

inline fun <reified T> T.logger(): Logger {
    return LoggerFactory.getLogger(T::class.java)
}
