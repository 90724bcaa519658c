package com.valmeza.tetris.messages

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.reflect.Modifier
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MessagesService {
    val log: Logger = LoggerFactory.getLogger(MessagesService::class.java)
    val mapper = ObjectMapper()

    /**
     * Loads game language message templates for ths specified locale.
     * @param locale Locale to load. Use <b>“en”</b>, <b>“ru”</b>, <b>"de"</b>
     * @return Initialized Messages object.
     */
    fun load(locale: String): Messages {
        val messages = Messages()
        // Load English messages as a base
        loadLanguageIntoMessages("en", messages)
        // If the requested language is not English, override with it --- this merges English and the requested language
        if (locale != "en") {
            loadLanguageIntoMessages(locale, messages)
        }
        
        return messages
    }
    
    /**
     * Loads language messages into the provided Messages object.
     * @param locale Locale to load
     * @param messages Messages object to update
     * @return Updated Messages object.
     */
    private fun loadLanguageIntoMessages(locale: String, messages: Messages): Messages {
        val language = "/messages/$locale.json"
        log.info("Loading language file: $language")
        val resource = javaClass.getResourceAsStream(language)
        
        if (resource != null) {
            val languageBytes = resource.use { it.readBytes() }
            if (languageBytes != null) {
                // Load directly attributed messages from the json. Only explicitly specified strings.
                val directlySpecified = mapper.readValue(languageBytes, Messages::class.java)
                
                // Update only non-null and non-not-set values from directly specified
                Messages::class.java.declaredFields.forEach { field ->
                    if (Modifier.isStatic(field.modifiers)) return@forEach
                    
                    field.isAccessible = true
                    try {
                        val value = field.get(directlySpecified)
                        // Only update if the value is not null and not the default "<not set>"
                        if (value != null && value != Messages.DEF) {
                            field.set(messages, value)
                        }
                    } catch (e: IllegalAccessException) {
                        log.warn("Cannot set field ${field.name}: ${e.message}")
                    }
                }
                
                // The same json read as a plain string map.
                // Load it as ad-hoc additional set of messages.
                val customStrings = mapper.readValue(
                    languageBytes, object : TypeReference<HashMap<String, String>>() {})

                messages.map.putAll(customStrings!!)
            }
        }
        
        return messages
    }
}
