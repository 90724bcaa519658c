/*
 * Accepts each content description string and only logs it at info level.
 */
package com.valmeza.app

import org.slf4j.LoggerFactory
import java.util.function.Consumer

class ContentDescriptionStub : Consumer<String> {
    val log = LoggerFactory.getLogger(ContentDescriptionStub::class.java)

    override fun accept(description: String)  {
        log.info("description: $description")
    }
}
