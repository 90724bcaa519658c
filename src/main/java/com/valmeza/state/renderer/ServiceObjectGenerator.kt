package com.valmeza.state.renderer

import com.jme3.system.JmeSystem
import com.jme3.system.Platform
import java.util.function.Consumer

class ServiceObjectGenerator {

    companion object {

        /**
         * Unsupported systems only get a printed message and nothing is thrown. A failure of exec
         * itself propagates out of accept.
         */
        fun getInBrowserOpener(): Consumer<String> {

            return Consumer {
                url ->
                val platform = JmeSystem.getPlatform()
                val rt = Runtime.getRuntime()

                // the url is passed as a single argument so it cannot add options
                when (platform.os) {

                    Platform.Os.Windows -> {
                        rt.exec(arrayOf("rundll32", "url.dll,FileProtocolHandler", url))
                    }

                    Platform.Os.MacOS -> {
                        rt.exec(arrayOf("open", url))
                    }

                    Platform.Os.Linux -> {
                        rt.exec(arrayOf("xdg-open", url))
                    }

                    else -> {
                        println("error to open url, not supported platform's OS: ${platform.os}")
                    }
                }
            }
        }

    }
}
