package com.valmeza.tetris.ui.styles

import com.jme3.asset.AssetManager
import com.simsilica.lemur.GuiGlobals

/**
 * The "glassText" style. It holds only the selector that TetrisUI gives the current font, so
 * GuiGlobals must already be initialized.
 */
class LemurGlassTextStyle(assetManager: AssetManager) {
    init {
        GuiGlobals.getInstance().styles.getSelector(STYLE_NAME)["fontSize"] = 32f
    }

    companion object {
        const val STYLE_NAME = "glassText"
    }
}
