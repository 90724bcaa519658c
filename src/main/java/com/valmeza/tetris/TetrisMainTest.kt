/*
 * Prints the canonical and binary names of the TetrisUI class, then builds a TetrisUI with a
 * browser opener, a consumer that prints descriptions, and a local store under "app.tetris". It
 * then sets up a 400x900 window and starts the app.
 */
package com.valmeza.tetris

import com.valmeza.app.InBrowserOpener
import com.valmeza.common.store.JmeLocalStore
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.system.AppSettings

import java.util.function.Consumer

fun main(args: Array<String>) {

    val className = "className: ${TetrisUI::class.java.canonicalName}"
    println(className)
    val className2 = "className2: ${TetrisUI::class.java.name}"
    println(className2)

    val urlOpener = InBrowserOpener()
    val descriptionConsumer = Consumer<String> { s2 ->
        println("description: $s2")
    }

    val ui = TetrisUI(urlOpener, descriptionConsumer, JmeLocalStore(AppSettings(true), "app.tetris"), "1.15")
    with(AppSettings(true)) {
        width = 400
        height = 900
        isVSync = true
        setSamples(4)
        // Loading after the assignments lets stored preferences replace size, vsync and samples,
        // but the title set next always wins.
        load("Tetris5min")
        title = "Tetris5min"
        ui.setSettings(this)
        ui.start()
    }
}
