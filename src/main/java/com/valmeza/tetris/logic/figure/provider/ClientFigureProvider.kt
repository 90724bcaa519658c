/*
 * Requests figures for one game over NATS. provideFigures stores the callback and publishes a
 * request carrying the game id. The handler subscribed at construction passes the next
 * MsgNextFigures reply to the stored callback and clears the pending flag.
 */
package com.valmeza.tetris.logic.figure.provider

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.messages.MsgBaseTetris
import com.valmeza.tetris.messages.MsgGetNextFigures
import com.valmeza.tetris.messages.MsgNextFigures
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

class ClientFigureProvider(
    val natsClient: NatsClient,
    val qNamer: QNamer,
    val gameId: UUID
) : FigureProvider {
    val log: Logger = LoggerFactory.getLogger(ClientFigureProvider::class.java)

    var callback: ((List<FigureState>) -> Unit)? = null
    /**
     * Set by the caller and cleared in the message handler. While it is true, further requests are
     * dropped and their callbacks are never called.
     */
    @Volatile
    var gettingFigures = false

    init {
        natsClient.subscribe(
            qNamer.clientListenGame(),
            MsgConverter.converter(MsgBaseTetris::class.java)
        ) { _, msg ->
            if (msg is MsgNextFigures) {
                log.info("ClientFigureProvider: incoming message: $msg")
                // Replies of any other message type are ignored and leave the request pending.
                callback?.invoke(msg.figures)
                gettingFigures = false
            }
        }
    }

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        if (gettingFigures) {
            log.info("already getting figures, skip")
            return
        }

        this.callback = callback
        gettingFigures = true

        log.info("publish: queue: {}, message: {}", qNamer.clientSendGame(), MsgGetNextFigures(gameId))
        // count is not sent, so the reply alone decides how many figures arrive.
        natsClient.publish(qNamer.clientSendGame(), MsgGetNextFigures(gameId))
    }
}
