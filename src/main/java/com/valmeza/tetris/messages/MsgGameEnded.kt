package com.valmeza.tetris.messages

import java.util.UUID

/**
 * A message that is sent to all players when the game is ended.
 * @param finalStandings List of players with their final standings.
 */
class MsgGameEnded(gameId: UUID, val finalStandings: List<PlayerStanding>) : MsgBaseTetris(gameId)
