/*
 * Builds a small preview of how a control set would look on screen. createPreviewContainer makes a
 * dark translucent Lemur container, asks ControlLayoutCalculator for positions sized to the
 * preview's own width and height, and draws each non-null button as a border circle, a body circle
 * and a symbol circle under one named child node. updatePreviewContainer finds that child by name,
 * detaches it and draws a replacement. Each button gets new Unshaded materials colored by its
 * ButtonType.
 */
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
import com.simsilica.lemur.Container
import com.simsilica.lemur.component.QuadBackgroundComponent

/**
 * Helper class for creating and managing control set previews.
 */
class ControlPreviewHelper(private val assetManager: AssetManager) {
    
    companion object {
        /**
         * Both create and update use this name, and update finds the old button node only through
         * it.
         */
        private const val PREVIEW_BUTTONS_NODE = "preview_buttons"
    }
    
    /**
     * Create a preview container showing how a control set would look on screen.
     */
    fun createPreviewContainer(controlSet: ControlSet, previewWidth: Float, previewHeight: Float): Container {
        val previewContainer = Container()
        previewContainer.setPreferredSize(Vector3f(previewWidth, previewHeight, 0f))
        
        // Add background
        previewContainer.setBackground(QuadBackgroundComponent().apply {
            color = ColorRGBA(0.1f, 0.1f, 0.1f, 0.8f)
        })
        
        // Add buttons preview
        val buttonNode = Node(PREVIEW_BUTTONS_NODE)
        previewContainer.attachChild(buttonNode)
        // The layout is computed from the preview size rather than the real screen. With the
        // standard layout the buttons stay within the top quarter of previewHeight and at most
        // three quarters of previewWidth.
        drawPreviewButtons(buttonNode, ControlLayoutCalculator.calculateLayout(controlSet, previewWidth, previewHeight))
        
        return previewContainer
    }
    
    /**
     * Update an existing preview container for a new control set.
     */
    fun updatePreviewContainer(previewContainer: Container, controlSet: ControlSet, previewWidth: Float, previewHeight: Float) {
        // Clear existing buttons
        val buttonNode = previewContainer.getChild(PREVIEW_BUTTONS_NODE)
        // If no child has that name, getChild returns null and nothing is removed, but a new node
        // is still attached below.
        buttonNode?.removeFromParent()
        
        // Add new buttons
        val newButtonNode = Node(PREVIEW_BUTTONS_NODE)
        // The new node is attached before drawing, and drawing only appends geometries to it.
        previewContainer.attachChild(newButtonNode)
        drawPreviewButtons(newButtonNode, ControlLayoutCalculator.calculateLayout(controlSet, previewWidth, previewHeight))
    }
    
    /**
     * Draw buttons for preview in the control set preview.
     */
    private fun drawPreviewButtons(buttonNode: Node, layout: ControlLayout) {
        // A null position is skipped, so ControlSet.NONE leaves the button node empty.
        layout.rotateButton?.let { button ->
            drawPreviewButton(buttonNode, button, ButtonType.ROTATE, "rotate")
        }
        
        layout.leftButton?.let { button ->
            drawPreviewButton(buttonNode, button, ButtonType.LEFT, "left")
        }
        
        layout.rightButton?.let { button ->
            drawPreviewButton(buttonNode, button, ButtonType.RIGHT, "right")
        }
        
        layout.downButton?.let { button ->
            drawPreviewButton(buttonNode, button, ButtonType.DOWN, "down")
        }
        
        // The drop button is drawn as ButtonType.DOWN_FAST, which gives it its red color.
        layout.dropButton?.let { button ->
            drawPreviewButton(buttonNode, button, ButtonType.DOWN_FAST, "drop")
        }
    }
    
    /**
     * Draw a single button in the preview.
     */
    private fun drawPreviewButton(buttonNode: Node, position: ButtonPosition, buttonType: ButtonType, name: String) {
        // Preview buttons use 40% of the layout radius. For example, a previewHeight of 400 gives
        // a button area of 100 and a buttonSize of about 16.7. The rotate radius is then 20,
        // reduced to 8, with a border of 8.8.
        val scaleReduce = 0.4f
        val reducedRadius = position.radius * scaleReduce
        
        // Draw button border (using a larger circle for border effect)
        val borderMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        // The border uses the type's color scaled by 1.2. Its circle is 10% wider than the body,
        // so it shows as a ring around the body.
        borderMaterial.setColor("Color", getButtonColor(buttonType).mult(1.2f))
        
        val border = Circle(Vector3f(position.x, position.y, 0f), reducedRadius * 1.1f, 16)
        val borderGeometry = Geometry("${name}_border", border)
        borderGeometry.material = borderMaterial
        // CullHint.Never keeps these geometries from being culled.
        borderGeometry.cullHint = Spatial.CullHint.Never
        buttonNode.attachChild(borderGeometry)
        
        // Draw button body
        val bodyMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        bodyMaterial.setColor("Color", getButtonColor(buttonType))
        
        val body = Circle(Vector3f(position.x, position.y, 0f), reducedRadius, 16)
        val bodyGeometry = Geometry("${name}_body", body)
        bodyGeometry.material = bodyMaterial
        bodyGeometry.cullHint = Spatial.CullHint.Never
        buttonNode.attachChild(bodyGeometry)
        
        // Draw button symbol
        drawButtonSymbol(buttonNode, position, buttonType, reducedRadius, name)
    }
    
    /**
     * Draw a symbol inside the button.
     */
    private fun drawButtonSymbol(buttonNode: Node, position: ButtonPosition, buttonType: ButtonType, radius: Float, name: String) {
        // This single white material is shared by whichever symbol this call creates.
        val symbolMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        symbolMaterial.setColor("Color", ColorRGBA.White)
        
        when (buttonType) {
            ButtonType.ROTATE -> {
                // Draw a small circle for rotation symbol
                val symbol = Circle(Vector3f(position.x, position.y, 0.1f), radius * 0.3f, 8)
                val symbolGeometry = Geometry("${name}_symbol", symbol)
                symbolGeometry.material = symbolMaterial
                buttonNode.attachChild(symbolGeometry)
            }
            // Movement symbols are smaller than the rotate symbol, at 0.2 of the radius with 6
            // segments against 0.3 with 8.
            ButtonType.LEFT, ButtonType.RIGHT, ButtonType.DOWN, ButtonType.DOWN_FAST -> {
                // Draw a smaller circle with fewer segments for movement symbols
                val symbol = Circle(Vector3f(position.x, position.y, 0.1f), radius * 0.2f, 6)
                val symbolGeometry = Geometry("${name}_symbol", symbol)
                symbolGeometry.material = symbolMaterial
                buttonNode.attachChild(symbolGeometry)
            }
        }
    }
    
    /**
     * Get the appropriate color for a button type.
     */
    private fun getButtonColor(buttonType: ButtonType): ColorRGBA {
        // This when has no else branch, so any new ButtonType needs a branch here and in
        // drawButtonSymbol before the code compiles.
        return when (buttonType) {
            ButtonType.ROTATE -> ColorRGBA.Orange
            ButtonType.LEFT, ButtonType.RIGHT -> ColorRGBA.Blue
            ButtonType.DOWN -> ColorRGBA.Green
            ButtonType.DOWN_FAST -> ColorRGBA.Red
        }
    }
}
