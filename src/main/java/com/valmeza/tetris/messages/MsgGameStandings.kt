package com.valmeza.tetris.messages

import java.util.UUID

/**
 * A message about the current standings of the players in the game.
 * @param standings Map with player IDs as keys and their standings as values.
 * @param bestScore The highest score achieved by any player in the game.
 */
class MsgGameStandings(gameId: UUID, val standings: Map<String, PlayerStanding>, val bestScore: Int) : MsgBaseTetris(gameId)
