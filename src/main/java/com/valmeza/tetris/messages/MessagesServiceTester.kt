/*
 * Builds one MessagesService and loads the "en", "ru" and "de" message sets in turn, printing each
 * title. Each load has its own try/catch, so a failing language prints its error and stack trace
 * and the next one is still tried.
 */
package com.valmeza.tetris.messages

/**
 * Simple test class to verify MessagesService functionality
 */
object MessagesServiceTester {
    /**
     * Makes main a static method of the object's class, so the JVM can start it as a program entry
     * point.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        println("Testing MessagesService...")
        
        val messagesService = MessagesService()
        
        // Test English
        println("Loading English messages...")
        try {
            val englishMessages = messagesService.load("en")
            println("English title: ${englishMessages.title}")
        } catch (e: Exception) {
            println("Error loading English messages: ${e.message}")
            e.printStackTrace()
        }
        
        // Test Russian
        println("Loading Russian messages...")
        try {
            // For a non-English locale, load puts the English values in first and then lays the
            // locale file over them. A title that is missing from the Russian file, or a missing
            // file, therefore prints the English value.
            val russianMessages = messagesService.load("ru")
            println("Russian title: ${russianMessages.title}")
        } catch (e: Exception) {
            println("Error loading Russian messages: ${e.message}")
            e.printStackTrace()
        }
        
        // Test German
        println("Loading German messages...")
        try {
            val germanMessages = messagesService.load("de")
            println("German title: ${germanMessages.title}")
        } catch (e: Exception) {
            println("Error loading German messages: ${e.message}")
            e.printStackTrace()
        }
        
        println("Test completed!")
    }
}
