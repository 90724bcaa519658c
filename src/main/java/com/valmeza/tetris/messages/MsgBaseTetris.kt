package com.valmeza.tetris.messages

import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.util.UUID

/**
 * Base class for all Tetris-related messages. It contains the game ID,
 * which is used to identify the game of which the message is related to.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
open class MsgBaseTetris(open val gameId: UUID)
