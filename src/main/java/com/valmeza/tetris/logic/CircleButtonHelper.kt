/*
 * Draws round GUI buttons into the jME scene graph and remembers each button it draws. drawButton
 * puts an orange ring under a brown disc at the button center and registers the button. It then
 * takes an arrow shape from PyakArrowCoordinates and hands it to drawArrow with an angle chosen by
 * ButtonType. drawArrow joins consecutive points into white line segments under one node, then
 * moves that node to the center and turns it about the z axis.
 */
package com.valmeza.tetris.logic

import com.valmeza.tetris.ui.primitives.Circle
import com.jme3.asset.AssetManager
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.shape.Line
import java.util.LinkedHashSet
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CircleButtonHelper constructor(
    private val assetManager: AssetManager,
    private val guiNode: Node
) {
    val log: Logger = LoggerFactory.getLogger(CircleButtonHelper::class.java)
    val buttons: MutableSet<CircleButton> = LinkedHashSet<CircleButton>()

    fun drawButton(cb: CircleButton, buttonType: ButtonType) {
        // Draw the outer circle (orange)
        var material = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        material.setColor("Color", ColorRGBA.Orange)
        // The ring is 5% wider than the disc, so only a thin orange rim shows around it: for r =
        // 40 its radius is 42. Both circles use 32 segments.
        var circle = Circle(Vector3f(cb.x, cb.y, 0f), cb.r * 1.05f, 32)
        var circleGeometry = Geometry(cb.name, circle)
        circleGeometry.material = material
        circleGeometry.cullHint = Spatial.CullHint.Never
        guiNode.attachChild(circleGeometry)

        // Draw the main circle (brown)
        material = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        material.setColor("Color", ColorRGBA.Brown)
        circle = Circle(Vector3f(cb.x, cb.y, 0f), cb.r, 32)
        circleGeometry = Geometry(cb.name, circle)
        circleGeometry.material = material
        circleGeometry.cullHint = Spatial.CullHint.Never
        guiNode.attachChild(circleGeometry)
        // Buttons are registered only here; being a set, adding the same CircleButton object twice
        // keeps one entry, in first-drawn order.
        buttons.add(cb)

        val pyakArrowCoordinates = PyakArrowCoordinates()
        // The arrow height is 80% of the radius, e.g. 32 for r = 40.
        pyakArrowCoordinates.setTotalHeight(cb.r * .8f)

        val coordinates = pyakArrowCoordinates.centerIt(pyakArrowCoordinates.genArrow())
        // The turned shape is used only for ROTATE; every other type draws the plain arrow.
        val rotatedCoordinates = pyakArrowCoordinates.centerIt(pyakArrowCoordinates.genTurnedArrow())

        // Draw arrow based on buttonType
        when (buttonType) {
            ButtonType.LEFT -> drawArrow(cb, coordinates, 90f) // Pointing left
            ButtonType.RIGHT -> drawArrow(cb, coordinates, -90f) // Pointing right
            ButtonType.DOWN -> drawArrow(cb, coordinates, 180f) // Pointing down
            // Two down arrows are drawn a third of the radius either side of center, e.g. x = 100,
            // r = 30 gives arrows at 90 and 110. These temporary buttons only carry the position
            // and are not added to buttons.
            ButtonType.DOWN_FAST -> {
                drawArrow(
                    CircleButton(cb.name, cb.x - cb.r / 3, cb.y, cb.r, cb.action),
                    coordinates,
                    180f
                ) // Pointing down
                drawArrow(
                    CircleButton(cb.name, cb.x + cb.r / 3, cb.y, cb.r, cb.action),
                    coordinates,
                    180f
                ) // Pointing down
            }

            ButtonType.ROTATE -> drawArrow(cb, rotatedCoordinates, 90f) // Rotating counter-clockwise
        }
    }

    private fun drawArrow(cb: CircleButton, coordinates: List<Vector3f?>, angleInDegrees: Float) {
        // Create a node to transform the arrow
        val arrowNode = Node(cb.name + "_arrow")

        val arrowMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        arrowMaterial.setColor("Color", ColorRGBA.White)

        // Create the arrow from coordinates
        for (i in 0..<coordinates.size - 1) {
            val start = coordinates[i]
            val end = coordinates[i + 1]
            if (start == null || end == null) {
                continue
            }

            // Only x and y of each point are used; z is flattened to 0.
            val line = Line(
                Vector3f(start.get(0), start.get(1), 0f),
                Vector3f(end.get(0), end.get(1), 0f)
            )
            val geo = Geometry(cb.name + "_line_" + i, line)
            geo.material = arrowMaterial
            arrowNode.attachChild(geo)
        }

        // Position the arrow node correctly - exactly at the center of the button
        arrowNode.localTranslation = Vector3f(cb.x, cb.y, 0f)
        // Rotation acts about the node's own origin, so the arrow turns in place only if its
        // points lie around (0,0). The angle is converted to radians and applied about z only.
        arrowNode.localRotation = Quaternion().fromAngles(
            0f, 0f, Math.toRadians(angleInDegrees.toDouble()).toFloat()
        )

        // Attach the arrow node to the GUI node directly
        guiNode.attachChild(arrowNode)
    }
}
