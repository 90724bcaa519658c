/*
 * Renders list values as Lemur Labels, taking the text from the supplied `toString` function.
 * `configureStyle` can replace the element id and style used for new labels. `getView` builds a
 * label only when none exists; otherwise it just swaps the text. That means font size and insets
 * apply only at creation.
 */
package com.valmeza.jme3.lemur.styles

import com.simsilica.lemur.Insets3f
import com.simsilica.lemur.Label
import com.simsilica.lemur.Panel
import com.simsilica.lemur.ValueRenderer
import com.simsilica.lemur.style.ElementId
import java.util.function.Function

class ElementValueRenderer<T>(
    var elementId: ElementId = ElementId("tetris_value_renderer"),
    var style: String = "glass",
    var fontSize: Float = 32f,
    var toString: Function<in T, String>
) : ValueRenderer<T>, Cloneable {

    /**
     * A null style keeps the current style, while the element id is always replaced.
     */
    override fun configureStyle(elementId: ElementId, style: String?) {
        this.elementId = elementId
        if (style != null) {
            this.style = style
        }
    }

    protected fun valueToString(value: T): String {
        val toString = this.toString
        return if (toString != null) toString.apply(value)!! else value.toString()
    }

    protected fun createView(value: T, selected: Boolean): Label {
        val label = Label(valueToString(value), elementId, style)
        label.fontSize = fontSize
        label.insets = Insets3f(10f, 10f, 10f, 10f)
        return label
    }

    /**
     * Any existing view passed in must be a Label, or the cast throws.
     */
    override fun getView(value: T, selected: Boolean, existing: Panel?): Panel {
        if (existing == null) {
            return createView(value, selected)
        } else {
            // Reuse the existing one by changing the text
            (existing as Label).text = valueToString(value)
            return existing
        }
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same ElementId and function
     * instances.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
