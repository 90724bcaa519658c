/*
 * Renders list values as Lemur labels. Each value becomes text through the supplied function, and
 * every label gets the shared info font size and equal insets on all four sides. getView builds a
 * fresh label when no panel is passed in, and otherwise reuses the given one by replacing only its
 * text. configureStyle changes the element id and style used for labels created after the call.
 */
package com.valmeza.tetris.ui.styles

import com.valmeza.tetris.common.TetrisGuiConstants
import com.simsilica.lemur.Insets3f
import com.simsilica.lemur.Label
import com.simsilica.lemur.Panel
import com.simsilica.lemur.ValueRenderer
import com.simsilica.lemur.style.ElementId
import java.util.function.Function

class TetrisValueRenderer<T>(
    private var elementId: ElementId = ElementId("tetris_value_renderer"),
    private var style: String = "glass", private var toString: Function<in T, String>):
    ValueRenderer<T>, Cloneable {

    /**
     * The element id is always replaced, but a null style keeps the current style.
     */
    override fun configureStyle(elementId: ElementId, style: String?) {
        this.elementId = elementId
        if(style != null)
            this.style = style
    }

    public override fun clone(): Any {
        return super.clone()
    }

    protected fun valueToString(value: T): String {
        return toString.apply(value) as String
    }

    protected fun createView(value: T, selected: Boolean): Label {
        return Label(valueToString(value), elementId, style).apply {
            fontSize = TetrisGuiConstants.FONT_INFO_LABEL
            insets = Insets3f(
                TetrisGuiConstants.INSETS_DEFAULT,
                TetrisGuiConstants.INSETS_DEFAULT,
                TetrisGuiConstants.INSETS_DEFAULT,
                TetrisGuiConstants.INSETS_DEFAULT
            )
        }
    }

    /**
     * The existing panel is expected to be a Label returned earlier by createView, because any
     * other Panel type fails the cast.
     */
    override fun getView(value: T, selected: Boolean, existing: Panel?): Panel {
        return if(existing == null){
            createView(value, selected)
        } else {
            (existing as Label).text = valueToString(value)
            existing
        }
    }



}
