/*
 * Shows the privacy policy screen. It puts the policy text in a width-limited label, then adds a
 * button that opens the policy in a browser and a gray back button that returns to the about
 * screen. The window is then centered and its content description is set.
 */
package com.valmeza.tetris.ui.states

import com.simsilica.lemur.Container
import kotlin.math.min
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisPrivacyPolicyState : TetrisBaseState() {

    companion object {
        val log: Logger = LoggerFactory.getLogger(javaClass)

        const val MAIN_WINDOW = "main_window"
    }


    override fun onEnable() {
        val container = getOrCreateWindow(MAIN_WINDOW, msgs.privacyPolicy)
        // An empty child container with zero insets is added before the text.
        container.addChild(Container()).insets = insets(0f)
        val messageWidth = container.preferredSize.multLocal(standardScale).x
        // The label width is capped at the smaller of the scaled window width and the camera
        // width. For example, a scaled width of 1200 on a 1080-pixel camera gives 1080, keeping
        // the text on screen.
        addLabel(container, msgs.privacyPolicyText).maxWidth = min(messageWidth, camera.width.toFloat())
        addButton(container, msgs.inBrowser, ::onOpenPrivacyPolicyInBrowser)
        setButtonGray(addButton(container, msgs.back, ::onAbout))
        center(container)
        updateContentDescription(
                msgs.privacyPolicy + "\n " +
                        msgs.privacyPolicyText + "\n " +
                        msgs.inBrowser + "\n " +
                        msgs.back
        )
    }
}
