/*
 * Starts the tetris desktop client. It prints TetrisUI's class names and builds jME AppSettings
 * with fixed window defaults. It then passes a browser opener, a description printer that writes
 * to stdout and a local store into TetrisUI before starting it.
 */
package com.valmeza.tetris

import com.valmeza.app.InBrowserOpener
import com.valmeza.common.log.initLog
import com.valmeza.common.store.JmeLocalStore
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.system.AppSettings
import java.util.function.Consumer

fun main(args: Array<String>) {
    initLog()

    val classname = TetrisUI::class.java.canonicalName
    println("className: ${classname}")

    val classname2 = TetrisUI::class.java.name
    println("className2: ${classname2}")

    val urlOpener = InBrowserOpener()
    val descriptionPrinter = Consumer<String> { description ->
        println("description: ${description}")
    }

    val jmeSettingsStore: AppSettings = AppSettings(true)

    jmeSettingsStore.setUseJoysticks(false)

    jmeSettingsStore.setWidth(400)
    jmeSettingsStore.setHeight(900)
    jmeSettingsStore.setVSync(true)
    jmeSettingsStore.setSamples(4)

    // Preferences stored under this key override the defaults set above; the title is set
    // afterwards, so a stored value does not replace it.
    jmeSettingsStore.load("Tetris5min");
    jmeSettingsStore.setTitle("Tetris5min");

    val jmeLocalStore = JmeLocalStore(jmeSettingsStore, "app.tetris")
    jmeLocalStore.load()

    val ui = TetrisUI(urlOpener, descriptionPrinter, jmeLocalStore, "1.15")
    ui.setSettings(jmeSettingsStore)
    ui.start()

}
