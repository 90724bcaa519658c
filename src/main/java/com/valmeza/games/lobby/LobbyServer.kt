/*
 * Handle through which the owner of a lobby server shuts it down.
 */
package com.valmeza.games.lobby

interface LobbyServer {
    fun stop()
}
