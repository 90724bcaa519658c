/*
 * Defines the closed set of request and reply messages for the lobby, carried as
 * Jackson-serialized data classes that pair up, such as GetLobbies with LobbiesList and JoinLobby
 * with LobbyJoined.
 */
package com.valmeza.games.lobby.messages

import com.valmeza.games.lobby.GameLobby
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.util.UUID

/**
 * Jackson writes each subclass's fully qualified class name into the JSON and uses it to pick the
 * subclass when reading, so both ends need these exact classes.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
sealed class LobbyMessage {
    data class GetLobbies(val filter: Map<String, String> = emptyMap()) : LobbyMessage()
    data class LobbiesList(val lobbies: List<GameLobby>) : LobbyMessage()
    
    data class CreateLobby(val parameters: Map<String, String> = emptyMap()) : LobbyMessage()
    data class JoinLobby(val lobbyId: UUID) : LobbyMessage()
    data class LobbyCreated(val lobby: GameLobby) : LobbyMessage()
    data class LobbyJoined(val lobby: GameLobby) : LobbyMessage()
    /**
     * When no reason is given, it defaults to REGULAR.
     */
    data class LobbyLeft(val lobby: GameLobby, val reason: LeaveReason = LeaveReason.REGULAR) : LobbyMessage()
    data class LeaveLobby(val lobbyId: UUID) : LobbyMessage()
    
    data class GetMyLobby(val clientId: String) : LobbyMessage()
    /**
     * The lobby is nullable, so a reply can carry no lobby.
     */
    data class MyLobby(val lobby: GameLobby?) : LobbyMessage()
    
    data class Error(val message: String) : LobbyMessage()
    
    data class GameStarted(val lobby: GameLobby) : LobbyMessage()
    data class StartGame(val lobbyId: UUID) : LobbyMessage()

    data class LobbyPing(val clientId: String) : LobbyMessage()


    enum class LeaveReason {
        REGULAR,
        DELETE,
        TIMEOUT
    }
}
