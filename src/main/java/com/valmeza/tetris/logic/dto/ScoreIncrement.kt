package com.valmeza.tetris.logic.dto

/**
 * Score increment made of a base score and a combo bonus.
 */
data class ScoreIncrement(val baseScore: Long, val comboBonus: Long) {
    
    /**
     * Get the total score increment.
     * This includes base score and combo bonus.
     */
    val total: Long
        get() = baseScore + comboBonus
}
