/*
 * Builds Jackson deserializers as BiFunctions that map raw message bytes onto a given class,
 * logging any parse failure before rethrowing it.
 */
package com.valmeza.common.nats.converter

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.function.BiFunction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MsgConverter {
    companion object {
        val log: Logger = LoggerFactory.getLogger(this::class.java);
        fun <T> converter(clazz: Class<T>): BiFunction<ObjectMapper?, ByteArray?, T> {
            // Both arguments are asserted non-null, so a null mapper or payload throws
            // NullPointerException before any parsing.
            return BiFunction { mapper, bs -> convert(mapper!!, clazz, bs!!) }
        }

        private fun <T> convert(mapper: ObjectMapper, clazz: Class<T>, data: ByteArray): T {
            try {
                return mapper.readValue<T>(data, clazz)
            } catch (e: Exception) {
                log.error("can't read message", e)
                throw e
            }
        }
    }


}
