/*
 * Shows the About menu: a centered main window with buttons for the app version, scoring, network
 * play, upcoming features, privacy policy, two store links and the main menu. Three of the buttons
 * replace the main window with an explanation window whose Back button returns to it. The other
 * buttons call navigation handlers from the base state. Windows are found by the string keys in
 * the companion object, and those keys tie each window to the code that shows or hides it.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.common.TetrisGuiConstants
import com.simsilica.lemur.Container
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisAboutState : TetrisBaseState() {
    override fun onEnable() {
        // MAIN_WINDOW is the key that every Back button shows again, so the main window must be
        // registered under it.
        val window = getOrCreateWindow(MAIN_WINDOW, msgs.about)

        val versionContainer = window.addChild(Container())
        versionContainer.setInsets(insets(0f))

        // Version button
        addButton(
            window,
            msgs.version + ": " + tetris.appVersion
        ) { }

        // Scoring explanation button
        addButton(
            window, msgs.scoring
        ) { showScoringExplanation() }

        // Network game explanation button
        addButton(
            window, msgs.networkGame
        ) { showNetworkGameExplanation() }

        // Coming soon button
        addButton(
            window, msgs.comingSoon
        ) { showComingSoonExplanation() }

        // Privacy policy button
        addButton(
            window, msgs.privacyPolicy
        ) { onPrivacyPolicy() }

        // This label is a literal rather than a localized message, and the content description
        // below repeats the same literal.
        addButton(
            window, "Google Play"
        ) { onOpenGooglePlayStore() }

        // itch.io button
        addButton(
            window, msgs.itchIo
        ) { onOpenItchIo() }

        // Main menu button
        setButtonGray(
            addButton(
                window, msgs.mainMenu
            ) { this.onMainMenu() }
        )

        // Centering comes after all children are added, so it uses the window's final size.
        center(window)

        // Lists the same labels in the same order as the buttons, one per line, so it must be
        // edited together with them.
        updateContentDescription(
            msgs.about +
                    "\n " + msgs.version + ": " + tetris.appVersion +
                    "\n " + msgs.scoring +
                    "\n " + msgs.networkGame +
                    "\n " + msgs.comingSoon +
                    "\n " + msgs.privacyPolicy +
                    "\n Google Play" +
                    "\n " + msgs.itchIo +
                    "\n " + msgs.mainMenu
        )
    }

    override fun onDisable() {
        super.onDisable()
    }

    /**
     * The scoring, network and coming-soon windows follow one pattern: a title of the form "About
     * - topic", an info-sized label capped at appMaxWidth, and a gray Back button that hides every
     * window and shows the main one.
     */
    private fun showScoringExplanation() {
        val window = createWindow(NEW_SCORING_WINDOW, msgs.about + " - " + msgs.scoring)

        val explanationLabel =
            addLabel(window, createScoringExplanation())
        explanationLabel.fontSize = TetrisGuiConstants.FONT_INFO_LABEL
        explanationLabel.maxWidth = appMaxWidth

        setButtonGray(addButton(window, msgs.back) {
            this.hideAll()
            this.show(MAIN_WINDOW)
        })

        center(window)

        // Hiding all windows first leaves the new explanation window as the only one visible.
        hideAll()
        show(window)
    }

    private fun createScoringExplanation(): String {
        return msgs.scoringExplanation
    }

    private fun showNetworkGameExplanation() {
        val window = createWindow(NETWORK_GAME_WINDOW, msgs.about + " - " + msgs.networkGame)

        val explanationLabel =
            addLabel(window, createNetworkGameExplanation())
        explanationLabel.fontSize = TetrisGuiConstants.FONT_INFO_LABEL
        explanationLabel.maxWidth = appMaxWidth

        setButtonGray(addButton(window, msgs.back) {
            this.hideAll()
            this.show(MAIN_WINDOW)
        })

        center(window)

        hideAll()
        show(window)
    }

    private fun createNetworkGameExplanation(): String {
        return msgs.networkGameExplanation
    }

    private fun showComingSoonExplanation() {
        val window = createWindow(COMING_SOON_WINDOW, msgs.about + " - " + msgs.comingSoon)

        val explanationLabel =
            addLabel(window, createComingSoonExplanation())
        explanationLabel.fontSize = TetrisGuiConstants.FONT_INFO_LABEL
        explanationLabel.maxWidth = appMaxWidth

        setButtonGray(addButton(window, msgs.back) {
            this.hideAll()
            this.show(MAIN_WINDOW)
        })

        center(window)

        hideAll()
        show(window)
    }

    private fun createComingSoonExplanation(): String {
        // One blank line separates the heading from the item list.
        return msgs.comingSoon + "\n\n" + msgs.comingSoonItems
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(Companion::class.java)

        const val MAIN_WINDOW = "main_window"

        const val NEW_SCORING_WINDOW = "new_scoring_window"

        const val NETWORK_GAME_WINDOW = "network_game_window"

        const val COMING_SOON_WINDOW = "coming_soon_window"
    }
}
