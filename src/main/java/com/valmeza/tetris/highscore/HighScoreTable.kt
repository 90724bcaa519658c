package com.valmeza.tetris.highscore

/**
 * Represents the high score table in the game.
 * Contains a list of the top high score entries.
 */
data class HighScoreTable(
    val entries: MutableList<HighScoreEntry> = mutableListOf()
) {
    companion object {
        const val MAX_ENTRIES = 30
    }
    
    /**
     * Adds a new score to the high score table.
     * If the table is full, the lowest score is removed.
     */
    fun addScore(entry: HighScoreEntry) {
        entries.add(entry)
        
        // Sort by score in descending order
        if (entries.size > 1) {
            entries.sortByDescending { it.score }
        }
        
        // Keep only the top 30 scores
        if (entries.size > MAX_ENTRIES) {
            // One removal per add keeps the cap of 30 only if the table started at or below it.
            // The stable sort drops the newest of tied lowest scores.
            entries.removeAt(entries.size - 1)
        }
    }
}
