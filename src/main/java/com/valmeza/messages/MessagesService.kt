/*
 * Loads a locale's messages from a JSON classpath resource, such as /messages/en.json for locale
 * "en". Jackson parses the resource into a string map, which is copied into a new Messages. A
 * missing resource gives an empty Messages, and every lookup on it then returns the default text.
 */
package com.valmeza.messages

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MessagesService {

    val log: Logger = LoggerFactory.getLogger(this::class.java)

    val mapper = ObjectMapper()

    var mapType: TypeReference<HashMap<String, String>> = object : TypeReference<HashMap<String, String>>() {}


    fun load(locale: String): Messages {
        val filename = "/messages/${locale}.json"
        log.info("filename: ${filename}")
        val resourceAsStream = this::class.java.getResourceAsStream(filename)
        // bytes is null when the resource is absent, and an empty map then stands for it.
        val bytes = resourceAsStream?.use { it.readBytes() }
        val map = bytes?.let { mapper.readValue<HashMap<String,String>>(it, mapType) } ?: HashMap()
        log.info("loaded ${map.size} messages")
        val messages = Messages()
        messages.putAll(map)
        return messages
    }
}
