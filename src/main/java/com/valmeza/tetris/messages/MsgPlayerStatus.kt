package com.valmeza.tetris.messages

import java.util.UUID

/**
 * A message that is sent when the player status is changed.
 * @param playerId ID of the player whose status is changed.
 * @param score Current score of the player.
 * @param stillInGame True if the player is still in the game, false otherwise.
 */
class MsgPlayerStatus(gameId: UUID,
                      val playerId: String,
                      val score: Int,
                      val stillInGame: Boolean) : MsgBaseTetris(gameId)
