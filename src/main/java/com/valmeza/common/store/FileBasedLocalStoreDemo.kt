package com.valmeza.common.store

import java.io.File

/**
 * Demo class showing how to use FileBasedLocalStore in desktop and Android applications.
 */
object FileBasedLocalStoreDemo {

    @JvmStatic
    fun main(args: Array<String>) {
        basicUsageExample()
        homeDirectoryExample()
        androidExample()
    }

    private fun basicUsageExample() {
        println("\n=== Basic Usage Example ===")

        val store = FileBasedLocalStore()
        // Relative path, resolved against the current working directory.
        store.init("settings.json")

        // Store different types of data
        store.put("username", "player1")
        store.put("score", 1000)
        store.put("isAdmin", false)
        store.put("preferences", mapOf("theme" to "dark", "sound" to true, "difficulty" to "hard"))

        // Writes all keys, including any loaded from an earlier run of this demo.
        store.save()

        // These read the in-memory map, not the saved file.
        println("Username: ${store.get("username")}")
        println("Score: ${store.get("score")}")
        println("Is Admin: ${store.get("isAdmin")}")

        // Note: The preferences map will be a LinkedHashMap when retrieved
        val prefs = store.get("preferences") as? Map<*, *>
        println("Preferences: $prefs")
    }

    private fun homeDirectoryExample() {
        println("\n=== Home Directory Example for Desktop Applications ===")

        // Get user's home directory (works across different operating systems)
        val userHome = System.getProperty("user.home")
        println("User home directory: $userHome")

        // Create a directory for your application
        val appDir = File("$userHome/.MyGameApp")

        // Ensure the directory exists
        if (!appDir.exists()) {
            // mkdirs also creates missing parents; save does the same.
            appDir.mkdirs()
            println("Created application directory: ${appDir.absolutePath}")
        } else {
            println("Application directory already exists: ${appDir.absolutePath}")
        }

        // Create a store using the application directory
        val settingsFile = "${appDir.absolutePath}/user_settings.json"
        val store = FileBasedLocalStore()
        // Loads any existing user_settings.json, so keys from earlier runs stay.
        store.init(settingsFile)

        // Store some example data
        store.put("lastLogin", System.currentTimeMillis())
        store.put("resolution", "1920x1080")
        store.save()

        println("Saved settings to: $settingsFile")
        println("Last login: ${store.get("lastLogin")}")
        println("Resolution: ${store.get("resolution")}")
    }

    private fun androidExample() {
        println("\n=== Android Application Example (Code Only) ===")
        println("In an Android application, you would use the following code:")

        // This is just a code example, not actual executable code in this demo
        val androidCode = """
            // Get the application's private files directory
            val filesDir = context.getFilesDir()
            val fileName = "${'$'}{filesDir.absolutePath}/user_settings.json"
            val store = FileBasedLocalStore(fileName)
            
            // Or for external storage (requires permission)
            val externalFilesDir = context.getExternalFilesDir(null)
            val externalFileName = "${'$'}{externalFilesDir?.absolutePath}/user_settings.json"
            val externalStore = FileBasedLocalStore(externalFileName)
        """.trimIndent()

        println(androidCode)
    }
}
