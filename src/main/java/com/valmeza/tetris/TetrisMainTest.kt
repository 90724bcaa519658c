package com.valmeza.tetris

import com.valmeza.common.store.JmeLocalStore
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.system.AppSettings
import com.jme3.system.JmeSystem
import com.jme3.system.Platform

import java.util.function.Consumer

fun main(args: Array<String>) {

    val className = "className: ${TetrisUI::class.java.canonicalName}"
    println(className)
    val className2 = "className2: ${TetrisUI::class.java.name}"
    println(className2)

    // Picks the launch command from the OS jME reports; the url is passed as a single argument. On
    // any other OS the URL is never opened; only a message is printed.
    val urlOpener = object : Consumer<String> {
        override fun accept(url: String) {
            val platform = JmeSystem.getPlatform()
            val runtime = Runtime.getRuntime()
            when (platform.os) {
                Platform.Os.Windows -> runtime.exec(arrayOf("rundll32", "url.dll,FileProtocolHandler", url))
                Platform.Os.MacOS -> runtime.exec(arrayOf("open", url))
                Platform.Os.Linux -> runtime.exec(arrayOf("xdg-open", url))
                else -> println("error to open url, not supported platform's OS: ${platform.os}")

            }
        }
    }
    val descriptionConsumer = java.util.function.Consumer<String> { s2 ->
        println("description: $s2")
    }

    val ui = TetrisUI(urlOpener, descriptionConsumer, JmeLocalStore(AppSettings(true), "app.tetris"), "1.15")
    with(AppSettings(true)) {
        width = 400
        height = 900
        isVSync = true
        setSamples(4)
        // Runs after the size, vsync and samples are set, so values stored under this key can
        // replace them. The title is set afterwards, so it always applies.
        load("Tetris5min")
        title = "Tetris5min"
        ui.setSettings(this)
        ui.start()
    }
}
