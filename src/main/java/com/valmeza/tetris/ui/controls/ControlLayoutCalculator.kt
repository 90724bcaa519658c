package com.valmeza.tetris.ui.controls

/**
 * Calculates button positions for different control sets.
 */
object ControlLayoutCalculator {
    
    /**
     * Calculate button layout for the given control set and screen dimensions.
     */
    fun calculateLayout(controlSet: ControlSet, screenWidth: Float, screenHeight: Float): ControlLayout {
        // Exhaustive over ControlSet, so a new set needs a branch here. NONE gives all-null
        // positions, and no button is drawn.
        return when (controlSet) {
            ControlSet.NONE -> ControlLayout(null, null, null, null, null)
            ControlSet.STANDARD -> calculateStandardLayout(screenWidth, screenHeight)
            ControlSet.VERTICAL_COMPACT -> calculateVerticalCompactLayout(screenWidth, screenHeight)
            ControlSet.VERTICAL_COMPACT_2 -> calculateVerticalCompact2Layout(screenWidth, screenHeight)
            ControlSet.ROTATED_SWAP -> calculateRotatedSwapLayout(screenWidth, screenHeight)
        }
    }
    
    /**
     * Standard layout - all 5 buttons in the bottom button area
     */
    private fun calculateStandardLayout(screenWidth: Float, screenHeight: Float): ControlLayout {
        // This comes to a quarter of the screen height (h - 2h/3 - h/12 = h/4). For example,
        // height 1200 gives 1200 - 800 - 100 = 300, so buttonSize is 50 and buttonY is 200.
        val buttonAreaHeight = screenHeight - (screenHeight * 2f / 3f) - (screenHeight * 1f / 12f)
        val buttonSize = buttonAreaHeight / 6f
        // The middle row sits at 2/3 of the area. Down sits at 1/3 and drop at the full area
        // height, so there are three rows.
        val buttonY = buttonAreaHeight * 2f / 3f
        
        // With width 800, left is at 100, down and drop at 200, right at 300 and rotate at 600.
        // Rotate's radius is 1.2 × buttonSize, so 60 when buttonSize is 50.
        return ControlLayout(
            rotateButton = ButtonPosition(
                x = screenWidth / 2f + screenWidth / 4f,
                y = buttonY,
                radius = 1.2f * buttonSize
            ),
            leftButton = ButtonPosition(
                x = (screenWidth / 2f) / 4f,
                y = buttonY,
                radius = buttonSize
            ),
            rightButton = ButtonPosition(
                x = 3 * (screenWidth / 2f) / 4f,
                y = buttonY,
                radius = buttonSize
            ),
            downButton = ButtonPosition(
                x = (screenWidth / 2f) / 2f,
                y = buttonAreaHeight / 3f,
                radius = buttonSize
            ),
            dropButton = ButtonPosition(
                x = (screenWidth / 2f) / 2f,
                y = buttonAreaHeight,
                radius = buttonSize
            )
        )
    }
    
    /**
     * Rotated Swap layout - swaps the positions of drop and rotate buttons from standard layout
     */
    private fun calculateRotatedSwapLayout(screenWidth: Float, screenHeight: Float): ControlLayout {
        // The standard layout always sets both buttons, so the 0f fallbacks below are not reached.
        val standardLayout = calculateStandardLayout(screenWidth, screenHeight)
        
        // Swap the positions of drop and rotate buttons, each keeping its own radius
        return standardLayout.copy(
            rotateButton = standardLayout.dropButton?.copy(radius = standardLayout.rotateButton?.radius ?: 0f),
            dropButton = standardLayout.rotateButton?.copy(radius = standardLayout.dropButton?.radius ?: 0f)
        )
    }
    
    /**
     * Vertical Compact layout - down, drop and rotate in one row, left and right in a separate row
     */
    private fun calculateVerticalCompactLayout(screenWidth: Float, screenHeight: Float): ControlLayout {
        val buttonAreaHeight = screenHeight - (screenHeight * 2f / 3f) - (screenHeight * 1f / 12f)
        val buttonSize = buttonAreaHeight / 6f
        val buttonY = buttonAreaHeight * 2f / 3f
        // Down sits at w/4 and rotate at 3w/4, so drop, placed at their midpoint, lands at w/2.
        // With width 800 these are 200, 400 and 600. Left and right move down to the row at
        // buttonAreaHeight.
        val centerX = (screenWidth / 2f) / 2f
        val rotateX = screenWidth / 2f + screenWidth / 4f
        
        return ControlLayout(
            rotateButton = ButtonPosition(
                x = rotateX,
                y = buttonY,
                radius = 1.2f * buttonSize
            ),
            leftButton = ButtonPosition(
                x = (screenWidth / 2f) / 4f,
                y = buttonAreaHeight,
                radius = buttonSize
            ),
            rightButton = ButtonPosition(
                x = 3 * (screenWidth / 2f) / 4f,
                y = buttonAreaHeight,
                radius = buttonSize
            ),
            downButton = ButtonPosition(
                x = centerX,
                y = buttonY,
                radius = buttonSize
            ),
            dropButton = ButtonPosition(
                x = (centerX + rotateX) / 2f,
                y = buttonY,
                radius = buttonSize
            )
        )
    }
    
    /**
     * Vertical Compact 2 layout - swaps the positions of drop and rotate buttons from vertical compact
     */
    private fun calculateVerticalCompact2Layout(screenWidth: Float, screenHeight: Float): ControlLayout {
        // The vertical compact layout always sets both buttons, so the 0f fallbacks below are not
        // reached.
        val verticalCompactLayout = calculateVerticalCompactLayout(screenWidth, screenHeight)
        
        // Swap the positions of drop and rotate buttons, each keeping its own radius
        return verticalCompactLayout.copy(
            rotateButton = verticalCompactLayout.dropButton?.copy(radius = verticalCompactLayout.rotateButton?.radius ?: 0f),
            dropButton = verticalCompactLayout.rotateButton?.copy(radius = verticalCompactLayout.dropButton?.radius ?: 0f)
        )
    }
}
