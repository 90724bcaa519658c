package com.valmeza.tetris.messages

import java.util.UUID

/**
 * Message requesting next figures for the game.
 * @param gameId ID of the game for which the next figures are requested.
 */
class MsgGetNextFigures(gameId: UUID) : MsgBaseTetris(gameId)
