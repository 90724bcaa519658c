/*
 * Round-trips messages through the three Codecs mappers and checks that the subject names QNamer
 * builds for a client and for the server meet. A read by the base type, LobbyMessage or
 * MsgBaseTetris, must return the concrete subclass, so the encoded bytes have to carry the type.
 */
package com.valmeza.common.json

import com.valmeza.common.nats.SubjectInfo
import com.valmeza.common.queues.QNamer
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.messages.LobbyMessage
import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.messages.MsgBaseTetris
import com.valmeza.tetris.messages.MsgNextFigures
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CodecsAndSubjectsTest {

    @Test
    fun messagesSurviveTheWireCodecsWithTheirTypes() {
        val lobby = GameLobby(name = "Brave Fox 01", minPlayers = 2, maxPlayers = 4, master = "m", parameters = mapOf("startingLevel" to "2"))
        // Each codec must give back an object equal to the one written, nested GameLobby and its
        // parameters included.
        for (mapper in listOf(Codecs.LZ4_SMILE, Codecs.GZIP_SMILE, Codecs.JSON)) {
            val back = mapper.readValue(mapper.writeValueAsBytes(LobbyMessage.LobbyJoined(lobby)), LobbyMessage::class.java)
            assertEquals(LobbyMessage.LobbyJoined(lobby), back)
        }
        val figures = MsgNextFigures(UUID.randomUUID(), listOf(FigureState(FigureType.A_T, 3, Coo(4, 20))))
        val read = Codecs.LZ4_SMILE.readValue(Codecs.LZ4_SMILE.writeValueAsBytes(figures), MsgBaseTetris::class.java)
        assertTrue(read is MsgNextFigures)
        assertEquals(figures.gameId, read.gameId)
        assertEquals(figures.figures, (read as MsgNextFigures).figures)
    }

    @Test
    fun clientAndServerSubjectsMeet() {
        val client = QNamer("tetris", "p1")
        val server = QNamer("tetris")
        // Treats a trailing ">" as a prefix match, so "a.b.>" matches any subject starting with
        // "a.b."; only a trailing ">" is handled.
        fun matches(wildcard: String, subject: String) = subject.startsWith(wildcard.removeSuffix(">"))
        assertTrue(matches(server.serverListenLobbyEverything(), client.clientSendLobby()))
        assertTrue(matches(server.serverListenGameEverything(), client.clientSendGame()))
        assertEquals(client.clientListenLobby(), server.serverSendLobby("p1"))
        assertEquals(client.clientListenGame(), server.serverSendGame("p1"))
        // SubjectInfo must recover the client id "p1" from the subject the client sends game
        // messages on.
        assertEquals("p1", SubjectInfo(client.clientSendGame()).clientId())
        // The server's lobby send permission must cover the broadcast subject that every client
        // listens to.
        assertTrue(matches(server.serverSendLobbyPermission(), client.clientListenLobbyAll()))
    }
}
