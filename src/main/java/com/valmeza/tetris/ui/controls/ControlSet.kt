package com.valmeza.tetris.ui.controls

/**
 * Control Set Enumeration
 *
 * Defines different control button layouts available in the settings and game.
 * Each control set represents a unique arrangement of control buttons.
 */
enum class ControlSet(val displayName: String, val description: String) {
    /**
     * No control buttons displayed
     *
     * Control buttons are removed entirely from the screen, leaving only the game display.
     * Allows gameplay using only keyboard or other input methods.
     * Layout: No buttons
     */
    NONE(
        "No Controls",
        "No control buttons displayed (default for desktop)\n• Glass uses full screen space"
    ),

    /**
     * Standard layout - Single rotate button, medium directional buttons
     *
     * This is the default layout with a large rotate button at top-right,
     * left/right in the middle row, down at bottom-center and drop at the very bottom.
     * Layout: 1 rotate + 1 down + 1 left + 1 right + 1 drop
     */
    STANDARD(
        "Standard",
        "Default button layout:\n• Rotate: Large button at top-right\n• Left/Right: Medium buttons in middle row\n• Down: Medium button at bottom-center\n• Drop: Medium button at very bottom"
    ),

    /**
     * Rotated Swap layout - Drop and rotate buttons swapped from standard
     *
     * Swaps the drop and rotate button positions from the Standard layout.
     * Drop becomes top-right, rotate goes to drop's bottom position.
     * Layout: 1 rotate + 1 down + 1 left + 1 right + 1 drop (with drop and rotate swapped)
     */
    ROTATED_SWAP(
        "Rotated Swap",
        "Rotate and drop buttons swapped:\n• Rotate: At bottom (was drop position)\n• Left/Right: Medium buttons in middle row\n• Down: Medium button at bottom-center\n• Drop: Large button at top-right (was rotate)"
    ),

    /**
     * Vertical Compact layout - Rotate large at top-right, drop between down & rotate
     *
     * Optimizes vertical space with left/right at bottom row, down in the middle row,
     * and drop positioned horizontally between down and the rotate button.
     * Layout: 1 rotate + 1 down + 1 left + 1 right + 1 drop
     */
    VERTICAL_COMPACT(
        "Vertical Compact",
        "Compact vertical layout:\n• Rotate: Large button at top-right\n• Left/Right: At bottom row\n• Down: In middle row (moved up)\n• Drop: Horizontally between down and rotate buttons"
    ),

    /**
     * Vertical Compact 2 layout - Rotate and drop buttons swapped
     *
     * Uses the same layout as VERTICAL_COMPACT but with rotate and drop buttons swapped:
     * Rotate is positioned between down and drop horizontally, drop becomes large button at top-right.
     * Layout: 1 rotate + 1 down + 1 left + 1 right + 1 drop (horizontally aligned down/rotate/drop)
     */
    VERTICAL_COMPACT_2(
        "Vertical Compact 2",
        "Vertical compact with swapped rotate/drop:\n• Rotate: Horizontally between down and drop buttons\n• Left/Right: At bottom row\n• Down: In middle row (moved up)\n• Drop: Large button at top-right"
    );

    /**
     * An entry's ordinal is its position in declaration order: NONE is 0, STANDARD 1, ROTATED_SWAP
     * 2, VERTICAL_COMPACT 3 and VERTICAL_COMPACT_2 4. Reordering or inserting entries changes
     * which set a given number maps to.
     */
    companion object {
        /**
         * Default control set selection
         */
        val DEFAULT_CONTROL_SET = STANDARD

        /**
         * Key for storing the selected control set in the settings properties
         */
        const val SETTINGS_CONTROL_SET_KEY = "tetris_control_set"

        /**
         * Get control set by ordinal position, defaulting to DEFAULT_CONTROL_SET if invalid
         */
        fun fromOrdinal(ordinal: Int): ControlSet {
            // Any index outside 0..4, negative ones included, falls back to DEFAULT_CONTROL_SET
            // (STANDARD). For example, 7 and -1 both give STANDARD.
            return values().getOrElse(ordinal) { DEFAULT_CONTROL_SET }
        }
    }
}
