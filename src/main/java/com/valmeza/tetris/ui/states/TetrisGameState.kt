package com.valmeza.tetris.ui.states

import com.valmeza.tetris.common.TetrisGameSettings

/**
 * Main JME state for the Tetris game.
 */
class TetrisGameState(settings: TetrisGameSettings) : TetrisGameStateBase(settings)
