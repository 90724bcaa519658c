package com.valmeza.tetris.ui.controls

import com.valmeza.tetris.logic.ButtonType
import com.valmeza.tetris.ui.primitives.Circle
import com.jme3.asset.AssetManager
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial

/**
 * Control Preview Renderer
 *
 * Handles the creation and rendering of control previews for different control sets.
 * Generates visual preview geometries that show how the control layout will appear
 * on the actual game surface, supporting all control set
 * configurations with proper visual representation
 *
 * Key Features:
 * - Generates preview geometries for all control set layouts
 * - Creates visual representation of button positions and sizes
 * - Supports different button types with appropriate visual styling
 * - Integrates with existing layout calculator for position accuracy
 * - Provides scalable preview generation for different screen sizes
 *
 */
class ControlPreviewRenderer(private val assetManager: AssetManager) {

    /**
     * Create preview geometry for a control set configuration
     *
     * Generates a complete 3D preview node containing the visual representation
     * of all buttons for the specified control set. The preview node can be
     * positioned and scaled as needed for the preview display.
     *
     * @param controlSet The control set to generate preview for
     * @param previewWidth Width of the preview area in world units
     * @param previewHeight Height of the preview area in world units
     * @return Node containing the preview geometry
     */
    fun createPreviewNode(controlSet: ControlSet, previewWidth: Float, previewHeight: Float): Node {
        // The node name includes the set's enum name, so previews built for different sets carry
        // distinct names.
        val previewNode = Node("control_preview_${controlSet.name}")

        // If NONE control set is selected, return empty node
        if (controlSet == ControlSet.NONE) {
            // NONE gets a node with no children, and the layout calculator is never called for it.
            return previewNode
        }

        // Calculate layout for the control set using existing calculator
        val layout = ControlLayoutCalculator.calculateLayout(controlSet, previewWidth, previewHeight)

        // Only button radii are scaled. Centres come unscaled from the layout computed for the
        // preview size. For example, a layout radius of 100 becomes 15.
        val scaleFactor = 0.15f  // Scale down for preview

        // Draw each button in the layout
        layout.rotateButton?.let { button ->
            drawPreviewButton(previewNode, button, ButtonType.ROTATE, "rotate", scaleFactor)
        }
        // Each button is optional in the layout. A null entry is skipped and leaves no border,
        // body or symbol for that button.
        layout.leftButton?.let { button ->
            drawPreviewButton(previewNode, button, ButtonType.LEFT, "left", scaleFactor)
        }
        layout.rightButton?.let { button ->
            drawPreviewButton(previewNode, button, ButtonType.RIGHT, "right", scaleFactor)
        }
        layout.downButton?.let { button ->
            drawPreviewButton(previewNode, button, ButtonType.DOWN, "down", scaleFactor)
        }
        layout.dropButton?.let { button ->
            drawPreviewButton(previewNode, button, ButtonType.DOWN_FAST, "drop", scaleFactor)
        }

        return previewNode
    }

    /**
     * Draw a scaled preview button at the specified position
     */
    private fun drawPreviewButton(
        previewNode: Node,
        position: ButtonPosition,
        buttonType: ButtonType,
        name: String,
        scaleFactor: Float
    ) {
        // Scale the button size for preview
        val scaledRadius = position.radius * scaleFactor

        // Create circle border material (orange)
        val borderMat = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            // Each button gets its own material instances, because a new Material is created on
            // every call.
            setColor("Color", ColorRGBA.Orange)
        }

        // Create circle border geometry (slightly larger than button)
        val borderCircle = Circle(Vector3f(position.x, position.y, 0f), scaledRadius * 1.05f, 16)
        val borderGeom = Geometry("${name}_border", borderCircle).apply {
            material = borderMat
            // With CullHint.Never, these circles are drawn without the frustum check.
            cullHint = Spatial.CullHint.Never
        }
        // The border is attached before the body. Both lie at z 0.
        previewNode.attachChild(borderGeom)

        // Create filled button material based on button type
        val fillMat = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", getButtonBodyColor(buttonType))
        }

        // Create filled button geometry
        val buttonCircle = Circle(Vector3f(position.x, position.y, 0f), scaledRadius, 16)
        val buttonGeom = Geometry("${name}_body", buttonCircle).apply {
            material = fillMat
            cullHint = Spatial.CullHint.Never
        }
        previewNode.attachChild(buttonGeom)

        // Add simple button symbol for preview
        drawSimpleButtonSymbol(previewNode, position, buttonType, scaledRadius, name)
    }

    /**
     * Draw a simple button symbol for preview purposes
     */
    private fun drawSimpleButtonSymbol(
        previewNode: Node,
        position: ButtonPosition,
        buttonType: ButtonType,
        radius: Float,
        name: String
    ) {
        // Create white material for symbols
        val symbolMat = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA.White)
        }

        // Draw simple symbols based on button type
        when (buttonType) {
            // Symbols sit at z 0.1, over the body circles at z 0, and use fewer segments: 8 for
            // rotate and 6 (a hexagon) for the others, against 16 for the body.
            ButtonType.ROTATE -> {
                // Simple circle for rotation
                val rotateCircle = Circle(Vector3f(position.x, position.y, 0.1f), radius * 0.5f, 8)
                val rotateGeom = Geometry("${name}_symbol", rotateCircle).apply {
                    material = symbolMat
                }
                previewNode.attachChild(rotateGeom)
            }
            // LEFT and RIGHT share the same symbol and the same body colour. Only their positions
            // tell them apart in the preview.
            ButtonType.LEFT,
            ButtonType.RIGHT -> {
                // Small hexagon for directional movement
                val triCircle = Circle(Vector3f(position.x, position.y, 0.1f), radius * 0.3f, 6)
                val triGeom = Geometry("${name}_symbol", triCircle).apply {
                    material = symbolMat
                }
                previewNode.attachChild(triGeom)
            }
            ButtonType.DOWN -> {
                // Simple downward indicator
                val downCircle = Circle(Vector3f(position.x, position.y, 0.1f), radius * 0.3f, 6)
                val downGeom = Geometry("${name}_symbol", downCircle).apply {
                    material = symbolMat
                }
                previewNode.attachChild(downGeom)
            }
            ButtonType.DOWN_FAST -> {
                // Simple fast drop indicator (double circle)
                val dropRadius = radius * 0.2f
                // The two circles, each of radius 0.2r, have centres at x±0.2r, so they touch at
                // the button centre and span 0.8r in total. For example, r 15 gives radius 3 and a
                // span from x-6 to x+6.
                val circle1 = Circle(Vector3f(position.x - dropRadius, position.y, 0.1f), dropRadius, 6)
                val circle1Geom = Geometry("${name}_symbol1", circle1).apply {
                    material = symbolMat
                }
                previewNode.attachChild(circle1Geom)

                val circle2 = Circle(Vector3f(position.x + dropRadius, position.y, 0.1f), dropRadius, 6)
                val circle2Geom = Geometry("${name}_symbol2", circle2).apply {
                    material = symbolMat
                }
                previewNode.attachChild(circle2Geom)
            }
        }
    }

    /**
     * Get color for button body based on button type
     */
    private fun getButtonBodyColor(buttonType: ButtonType): ColorRGBA {
        // This is an exhaustive when over ButtonType with no else branch. A new ButtonType entry
        // will not compile until it is given a colour here.
        return when (buttonType) {
            ButtonType.ROTATE -> ColorRGBA.Green
            ButtonType.LEFT -> ColorRGBA.Blue
            ButtonType.RIGHT -> ColorRGBA.Blue
            ButtonType.DOWN -> ColorRGBA.Yellow
            ButtonType.DOWN_FAST -> ColorRGBA.Red
        }
    }

}
