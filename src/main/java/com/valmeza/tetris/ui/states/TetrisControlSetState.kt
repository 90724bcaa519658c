/*
 * Lets the player pick an on-screen control set and preview its touch buttons before saving. On
 * enable, the saved choice is loaded from the local store and one button is added per set, with
 * the current set highlighted in yellow. The preview is then drawn from a layout calculated for
 * the camera's size. Selecting a set updates the highlight and redraws the preview, and saving
 * writes the set's ordinal to the store. Preview buttons live directly on guiNode and in the
 * helper's list, so every exit path clears them first.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.logic.ButtonType
import com.valmeza.tetris.logic.CircleButton
import com.valmeza.tetris.logic.CircleButtonHelper
import com.valmeza.tetris.ui.controls.ControlLayoutCalculator
import com.valmeza.tetris.ui.controls.ControlSet
import com.jme3.scene.Spatial
import com.simsilica.lemur.ActionButton
import com.simsilica.lemur.Container
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisControlSetState : TetrisBaseState() {
    /**
     * Holds the choice until Save; loadControlSet overwrites this default on each enable.
     */
    private var selectedControlSet = ControlSet.DEFAULT_CONTROL_SET
    /**
     * Assigned in onEnable; the preview and clearing methods read it, so they rely on onEnable
     * having run.
     */
    private lateinit var circleButtonHelper: CircleButtonHelper

    override fun onEnable() {
        // Load saved control set or use default
        loadControlSet()

        // Create circle button helper
        val assetManager = tetris.assetManager
        circleButtonHelper = CircleButtonHelper(assetManager, guiNode)

        val window = getOrCreateWindow(MAIN_WINDOW, tetris.msgs.controlSetPreview)

        // Create control set selection buttons
        createControlSetButtons(window)

        // Save and Back buttons
        setButtonBlue(addButton(window, tetris.msgs.saveSettings) { this.onSaveControlSet() })
        setButtonGray(addButton(window, tetris.msgs.back) { this.onBack() })

        center(window)

        // Show initial preview
        showControlSetPreview(selectedControlSet)

        updateContentDescription(
            tetris.msgs.controlSetPreview +
                    "\n " + tetris.msgs.saveSettings +
                    "\n " + tetris.msgs.back
        )
    }

    private fun loadControlSet() {
        // The as? cast yields null both when the key is missing and when the stored value is not
        // an Int, and either case falls back to the platform's control set.
        val savedOrdinal = tetris.localStore.get(ControlSet.SETTINGS_CONTROL_SET_KEY) as? Int
        selectedControlSet = if (savedOrdinal != null) {
            ControlSet.fromOrdinal(savedOrdinal)
        } else {
            platformControlSet
        }
    }

    private fun createControlSetButtons(window: Container) {
        for (controlSet in ControlSet.entries) {
            val button = addButton(
                window, getLocalizedControlSetName(controlSet)
            ) { this.onControlSetSelected(controlSet) }

            // Highlight the currently selected control set
            if (controlSet == selectedControlSet) {
                setButtonYellow(button)
            } else {
                setButtonDefault(button)
            }
        }
    }

    private fun onControlSetSelected(controlSet: ControlSet) {
        log.info("Control set selected: " + getLocalizedControlSetName(controlSet))
        selectedControlSet = controlSet

        // Update button highlighting
        updateButtonHighlighting()

        // Show preview of all control buttons
        showControlSetPreview(controlSet)
    }

    private fun updateButtonHighlighting() {
        // Find all control set family buttons and update their highlighting
        val window = win(MAIN_WINDOW)
        // The main window is created in onEnable, so it is expected to exist here.
        val children = window!!.children


        var i = 0
        // Buttons are matched by label text only. The selected set's button turns yellow, and
        // every other button except Save and Back is reset, which keeps their blue and gray
        // styles.
        while (i < children.size) {
            val child: Spatial? = children[i]
            if (child is ActionButton) {
                val buttonText = child.text


                // Check if this is the button of the selected control set
                var isSelectedButton = false
                for (controlSet in ControlSet.entries) {
                    if (getLocalizedControlSetName(controlSet) == buttonText && controlSet == selectedControlSet) {
                        isSelectedButton = true
                        setButtonYellow(child)
                        break
                    }
                }

                // All other buttons except Save and Back get the default style
                if (!isSelectedButton && buttonText != tetris.msgs.saveSettings && buttonText != tetris.msgs.back) {
                    setButtonDefault(child)
                }
            }
            i++
        }
    }

    private fun getLocalizedControlSetName(controlSet: ControlSet): String {
        // The when is exhaustive over ControlSet, so a new entry needs a name here before the code
        // compiles.
        return when (controlSet) {
            ControlSet.NONE -> tetris.msgs.controlSetNone
            ControlSet.STANDARD -> tetris.msgs.controlSetStandard
            ControlSet.ROTATED_SWAP -> tetris.msgs.controlSetRotatedSwap
            ControlSet.VERTICAL_COMPACT -> tetris.msgs.controlSetVerticalCompact
            ControlSet.VERTICAL_COMPACT_2 -> tetris.msgs.controlSetVerticalCompact2
        }
    }

    private fun showControlSetPreview(controlSet: ControlSet) {
        log.info("Drawing control preview for: " + getLocalizedControlSetName(controlSet))

        // NONE has no buttons, so the old preview is cleared and the layout calculation is
        // skipped.
        if (controlSet == ControlSet.NONE) {
            clearPreviewButtons()
            log.info("No buttons to preview for NONE control set")
            return
        }

        // Clear existing preview buttons
        clearPreviewButtons()

        val camera = tetris.camera
        val screenWidth = camera.width
        val screenHeight = camera.height
        // Positions and radii come from the camera's pixel width and height.
        val layout = ControlLayoutCalculator.calculateLayout(controlSet, screenWidth.toFloat(), screenHeight.toFloat())

        // Draw buttons based on the selected layout
        if (layout.rotateButton != null) {
            val rotateButton = CircleButton(
                "previewRotateButton",
                layout.rotateButton.x, layout.rotateButton.y, layout.rotateButton.radius
            ) { }
            circleButtonHelper.drawButton(rotateButton, ButtonType.ROTATE)
        }

        if (layout.leftButton != null) {
            val leftButton = CircleButton(
                "previewLeftButton",
                layout.leftButton.x, layout.leftButton.y, layout.leftButton.radius
            ) { }
            circleButtonHelper.drawButton(leftButton, ButtonType.LEFT)
        }

        if (layout.rightButton != null) {
            val rightButton = CircleButton(
                "previewRightButton",
                layout.rightButton.x, layout.rightButton.y, layout.rightButton.radius
            ) { }
            circleButtonHelper.drawButton(rightButton, ButtonType.RIGHT)
        }

        if (layout.downButton != null) {
            val downButton = CircleButton(
                "previewDownButton",
                layout.downButton.x, layout.downButton.y, layout.downButton.radius
            ) { }
            circleButtonHelper.drawButton(downButton, ButtonType.DOWN)
        }

        if (layout.dropButton != null) {
            val dropButton = CircleButton(
                "previewDropButton",
                layout.dropButton.x, layout.dropButton.y, layout.dropButton.radius
            ) { }
            // The drop button is drawn with the DOWN_FAST type.
            circleButtonHelper.drawButton(dropButton, ButtonType.DOWN_FAST)
        }

        log.info("Control preview drawn for: " + getLocalizedControlSetName(controlSet));
    }

    /**
     * Removes every guiNode child whose name contains "preview", not just the ones this state
     * drew, and skips children with null names. It then prunes the helper's list so that list
     * holds no detached buttons.
     */
    private fun clearPreviewButtons() {
        val toRemove: MutableList<Spatial?> = ArrayList()
        val children = guiNode.children


        for (child in children) {
            if (child!!.name != null && child.name.contains("preview")) {
                toRemove.add(child)
            }
        }


        // Detaching happens after the scan, so guiNode's child list is not changed while it is
        // being iterated.
        for (child in toRemove) {
            guiNode.detachChild(child)
        }

        // Also clear from the helper's internal list
        circleButtonHelper.buttons
            .removeIf { button: CircleButton? -> button!!.name.contains("preview") }
    }

    /**
     * Stores the ordinal, which loadControlSet maps back with fromOrdinal, so reordering the
     * ControlSet entries changes what saved values mean. save() persists it before the state is
     * left.
     */
    private fun onSaveControlSet() {
        log.info("Saving control set: " + getLocalizedControlSetName(selectedControlSet))

        // Clear preview buttons before going back
        clearPreviewButtons()

        // Save the selected control set
        tetris.localStore.put(ControlSet.SETTINGS_CONTROL_SET_KEY, selectedControlSet.ordinal)
        tetris.localStore.save()

        // onBack clears the preview again and switches to the settings state.
        onBack()
    }

    private fun onBack() {
        // Clear preview buttons before going back
        clearPreviewButtons()
        switchState(TetrisSettingsState())
    }

    override fun onDisable() {
        // Clean up preview buttons
        clearPreviewButtons()
        super.onDisable()
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(Companion::class.java)
    }
}
