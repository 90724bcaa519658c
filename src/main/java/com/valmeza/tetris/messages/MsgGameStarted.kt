package com.valmeza.tetris.messages

import java.util.UUID

/**
 * A message that is sent to all players when the game is started.
 * @param timestamp Timestamp when the game was started.
 */
class MsgGameStarted(gameId: UUID, val timestamp: Long) : MsgBaseTetris(gameId)
