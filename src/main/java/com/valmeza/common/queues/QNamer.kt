/*
 * Builds NATS subject strings for one app and one client id. Servers send to clients under cg and
 * clients send to servers under sg, each split into lobby and game channels. Client methods end
 * with myId; server methods either take a client id or end in the '>' wildcard, which matches any
 * remaining tokens.
 */
package com.valmeza.common.queues

class QNamer(val app: String, val myId: String = "server") {
    val _SERVER_GAMES_ = "sg"
    val _CLIENT_GAMES_ = "cg"
    private val _LOBBY_ = "lobby"
    private val _GAME_ = "game"


    fun cg(): String {
        return _CLIENT_GAMES_
    }

    fun cgAll():String {
        return "$_CLIENT_GAMES_.>"
    }


    fun sg(): String {
        return _SERVER_GAMES_
    }

    fun sgAll(): String {
        return "${_SERVER_GAMES_}.>"
    }


    fun clientSendLobby():String {
        // With app "chess" and the default myId this yields "sg.chess.lobby.server".
        return "${_SERVER_GAMES_}.${app}.${_LOBBY_}.$myId"
    }

    fun clientSendGame():String {
        return "${_SERVER_GAMES_}.${app}.${_GAME_}.$myId"
    }

    fun clientListenLobby():String {
        return "${_CLIENT_GAMES_}.${app}.${_LOBBY_}.$myId"
    }

    fun clientListenLobbyAll():String {
        return "${_CLIENT_GAMES_}.${app}.${_LOBBY_}.all"
    }

    fun clientListenGame():String {
        return "${_CLIENT_GAMES_}.${app}.${_GAME_}.$myId"
    }

    fun serverSendLobby(clientId: String):String {
        return "${_CLIENT_GAMES_}.${app}.${_LOBBY_}.${clientId}"
    }


    /**
     * clientId is ignored: the result is the shared "all" lobby subject that clientListenLobbyAll
     * subscribes to.
     */
    fun serverSendEveryLobby(clientId: String):String {
        return clientListenLobbyAll()
    }

    fun serverSendLobbyPermission() : String {
        return "${_CLIENT_GAMES_}.${app}.${_LOBBY_}.>"
    }

    fun serverSendGame(clientId: String):String {
        return "${_CLIENT_GAMES_}.${app}.${_GAME_}.${clientId}"
    }

    fun serverSendGamePermission() : String {
        return "${_CLIENT_GAMES_}.${app}.${_GAME_}.>"
    }

    fun serverListenLobbyEverything(): String {
        return "${_SERVER_GAMES_}.${app}.${_LOBBY_}.>"
    }

    fun serverListenGameEverything(): String {
        return "${_SERVER_GAMES_}.${app}.${_GAME_}.>"
    }
}
