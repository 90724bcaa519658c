/*
 * Logback filter that drops INFO events whose message starts with "Created " from loggers whose
 * name ends in ".PhysicsRigidBody". Every other event gets NEUTRAL, leaving the decision to later
 * filters.
 */
package com.valmeza.common.log

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.filter.Filter
import ch.qos.logback.core.spi.FilterReply

class LogMessageFilter : Filter<ILoggingEvent>() {

    override fun decide(event: ILoggingEvent): FilterReply {

        if (event.level == Level.INFO && event.loggerName.endsWith(".PhysicsRigidBody")) {
            if(event.message.startsWith("Created ")) {
                return FilterReply.DENY
            }
        }

        return FilterReply.NEUTRAL
    }
}
