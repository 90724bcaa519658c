/*
 * Base jME application that loads UI messages and attaches the given app states while it is being
 * built. When the engine starts, it keeps running after focus loss, hides the FPS and stats
 * overlays, and sets up the Lemur GUI. setLanguage can switch languages later.
 */
package com.valmeza.app

import com.valmeza.messages.Messages
import com.valmeza.messages.MessagesService
import com.jme3.app.SimpleApplication
import com.jme3.app.state.AppState
import com.simsilica.lemur.GuiGlobals
import java.util.function.Consumer

abstract class JmeApplication(
    initialStates: Array<AppState>,
    val contentDescription: Consumer<String> = ContentDescriptionStub()
) : SimpleApplication() {
    val inBrowserOpener = InBrowserOpener()
    protected val messageService = MessagesService()
    lateinit var messages: Messages
    // default language for startup, and also keep current language
    var appLanguage: String = "en"

    /**
     * This runs in the constructor, so messages is loaded before any subclass constructor body
     * runs.
     */
    init {
        initLanguage()
        for (appState in initialStates)
            stateManager.attach(appState)
    }

    private fun initLanguage() {
        // Only a Russian system locale selects ru; every other language falls back to en.
        val language = if (System.getProperty("user.language") == "ru") "ru" else "en"
        setLanguage(language)
    }

    /**
     * Messages load before lang is recorded, so if loading throws, appLanguage keeps its old
     * value.
     */
    fun setLanguage(lang: String) {
        messages = messageService.load(lang)
        appLanguage = lang
    }

    override fun simpleInitApp() {
        setPauseOnLostFocus(false)
        setDisplayFps(false)
        setDisplayStatView(false)
        GuiGlobals.initialize(this)
    }
}
