package com.valmeza.tetris.messages

import com.valmeza.tetris.logic.figure.FigureState
import java.util.UUID

/**
 * Message containing the next figures for the game.
 * @param gameId ID of the game
 * @param figures List of next figures for the game
 */
class MsgNextFigures(gameId: UUID, val figures: List<FigureState>) : MsgBaseTetris(gameId)
