/*
 * Opens a URL with the system's default handler by starting the launcher command for the operating
 * system that jME reports.
 */
package com.valmeza.app

import com.jme3.system.JmeSystem
import com.jme3.system.Platform
import java.util.function.Consumer

class InBrowserOpener : Consumer<String> {
    override fun accept(url: String) {
        val platform = JmeSystem.getPlatform()
        val runtime = Runtime.getRuntime()

        // Windows, macOS and Linux each get their own command; any other OS only prints a message
        // and opens nothing.
        when (platform.os) {
            Platform.Os.Windows -> runtime.exec(arrayOf("rundll32", "url.dll,FileProtocolHandler", url))
            Platform.Os.MacOS -> runtime.exec(arrayOf("open", url))
            Platform.Os.Linux -> runtime.exec(arrayOf("xdg-open", url))
            else -> "error to open url, not supported platform's OS: ${platform.os}".apply(::println)
        }
    }
}
