/*
 * Registers the "glass" Lemur style by writing attributes into the global Styles selectors for
 * labels, titles, buttons, containers, sliders and tabbed panels. Three background components are
 * built once as templates. Each selector gets its own clone, which is then recoloured, so tinting
 * one selector's background leaves the templates and the other selectors unchanged.
 * `applyThisStyle` must run after the application exists. It initializes GuiGlobals before the
 * constructor reads it, then makes "glass" the default style.
 */
package com.valmeza.jme3.lemur.styles

import com.jme3.app.SimpleApplication
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.simsilica.lemur.GuiGlobals
import com.simsilica.lemur.Insets3f
import com.simsilica.lemur.component.QuadBackgroundComponent
import com.simsilica.lemur.component.TbtQuadBackgroundComponent

class LemurGlassStyle {
    init {
        val styles = GuiGlobals.getInstance().styles
        // A translucent dark flat quad, used only as a template for the slider parts.
        val plainBackground = QuadBackgroundComponent(ColorRGBA(0.207f, 0.207f, 0.207f, 0.85f))
        // The four integers mark the stretchable middle region of the image in pixels, so the
        // border pixels outside it keep their size.
        val buttonBackground = TbtQuadBackgroundComponent.create(
            "/com/simsilica/lemur/icons/bordered-gradient.png",
            1f, 1, 1, 126, 126, 1f, false
        )
        val bgBackground = TbtQuadBackgroundComponent.create(
            "/com/simsilica/lemur/icons/double-gradient-128.png",
            1f, 1, 1, 126, 126, 1f, false
        )
        // The tint is set before cloning, so the title's clone inherits this colour.
        bgBackground.color = ColorRGBA(0.5f, 0.75f, 0.85f, 0.5f)

        // Style defaults
        styles.getSelector(STYLE_NAME)["fontSize"] = 32f

        // Label
        var selector = styles.getSelector("label", STYLE_NAME)
        selector["insets"] = Insets3f(10f, 10f, 10f, 10f)
        selector["color"] = ColorRGBA(0.5f, 0.75f, 0.75f, 0.85f)

        // Title
        selector = styles.getSelector("title", STYLE_NAME)
        selector["color"] = ColorRGBA(0.8f, 0.9f, 1.0f, 0.85f)
        selector["highlightColor"] = ColorRGBA(1.0f, 0.8f, 1.0f, 0.85f)
        selector["shadowColor"] = ColorRGBA(0f, 0f, 0f, 0.75f)
        selector["shadowOffset"] = Vector3f(2f, -2f, -1f)
        // Each selector gets its own clone, so later colour changes don't leak between selectors.
        selector["background"] = bgBackground.clone()
        selector["insets"] = Insets3f(20f, 20f, 20f, 20f)

        // Button
        selector = styles.getSelector("button", STYLE_NAME)
        selector["color"] = ColorRGBA(0.8f, 0.9f, 1.0f, 0.85f)
        // The clone is read back from the selector and recoloured. That leaves the shared
        // template's colour unchanged for the container and tab clones.
        selector["background"] = buttonBackground.clone()
        (selector["background"] as TbtQuadBackgroundComponent).color = ColorRGBA(0f, 0.75f, 0.75f, 0.5f)
        selector["insets"] = Insets3f(20f, 20f, 20f, 20f)

        // Container
        selector = styles.getSelector("container", STYLE_NAME)
        selector["background"] = buttonBackground.clone()
        (selector["background"] as TbtQuadBackgroundComponent).color = ColorRGBA(0.25f, 0.5f, 0.5f, 0.5f)

        // Slider
        selector = styles.getSelector("slider", STYLE_NAME)
        selector["insets"] = Insets3f(2f, 2f, 2f, 2f)
        selector["background"] = plainBackground.clone()
        (selector["background"] as QuadBackgroundComponent).color = ColorRGBA(0.25f, 0.5f, 0.5f, 0.5f)

        // Slider buttons
        selector = styles.getSelector("slider", "button", STYLE_NAME)
        // This selector pairs parent "slider" with element "button", so it styles only buttons
        // inside sliders.
        selector["background"] = plainBackground.clone()
        (selector["background"] as QuadBackgroundComponent).color = ColorRGBA(0.5f, 0.75f, 0.75f, 0.5f)
        selector["insets"] = Insets3f(0f, 0f, 0f, 0f)

        // Slider thumb
        selector = styles.getSelector("slider", "slider.thumb.button", STYLE_NAME)
        selector["text"] = "[]"
        selector["color"] = ColorRGBA(0.6f, 0.8f, 0.8f, 0.85f)

        // Slider left/right buttons
        selector = styles.getSelector("slider", "slider.left.button", STYLE_NAME)
        // The margin pads the quad around the "-" text; the right button below uses a slightly
        // smaller horizontal margin.
        selector["text"] = "-"
        selector["background"] = plainBackground.clone()
        (selector["background"] as QuadBackgroundComponent).color = ColorRGBA(0.5f, 0.75f, 0.75f, 0.5f)
        (selector["background"] as QuadBackgroundComponent).setMargin(5f, 0f)
        selector["color"] = ColorRGBA(0.6f, 0.8f, 0.8f, 0.85f)
        selector = styles.getSelector("slider", "slider.right.button", STYLE_NAME)
        selector["text"] = "+"
        selector["background"] = plainBackground.clone()
        (selector["background"] as QuadBackgroundComponent).color = ColorRGBA(0.5f, 0.75f, 0.75f, 0.5f)
        (selector["background"] as QuadBackgroundComponent).setMargin(4f, 0f)
        selector["color"] = ColorRGBA(0.6f, 0.8f, 0.8f, 0.85f)

        // Tabbed panes
        selector = styles.getSelector("tabbedPanel", STYLE_NAME)
        selector["activationColor"] = ColorRGBA(0.8f, 0.9f, 1.0f, 0.85f)
        selector = styles.getSelector("tabbedPanel.container", STYLE_NAME)
        // A null background removes the inner container's background, so only the tabs and content
        // draw.
        selector["background"] = null
        selector = styles.getSelector("tab.button", STYLE_NAME)
        selector["background"] = buttonBackground.clone()
        (selector["background"] as TbtQuadBackgroundComponent).color = ColorRGBA(0.25f, 0.5f, 0.5f, 0.5f)
        (selector["background"] as TbtQuadBackgroundComponent).setMargin(12f, 6f)
        selector["color"] = ColorRGBA(0.4f, 0.45f, 0.5f, 0.85f)
        // The bottom inset is zero, so the tab text sits low against the panel below.
        selector["insets"] = Insets3f(12f, 6f, 0f, 6f)
    }

    companion object {
        const val STYLE_NAME = "glass"

        fun applyThisStyle(app: SimpleApplication) {
            // This must come first, because the constructor reads GuiGlobals.getInstance().
            GuiGlobals.initialize(app)
            // The instance is discarded; only the constructor's writes into the global styles
            // matter.
            LemurGlassStyle()
            // Elements created without an explicit style now use "glass".
            GuiGlobals.getInstance().styles.setDefaultStyle(STYLE_NAME)
        }
    }
}
