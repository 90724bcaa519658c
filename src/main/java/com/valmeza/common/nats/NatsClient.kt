/*
 * Wraps one NATS connection that publishes objects encoded with a mapper, which defaults to LZ4
 * Smile. Each subscription gets its own background thread, which decodes each incoming message and
 * passes it to a handler. The volatile enabled flag is shared by callers and those threads:
 * connect sets it and disconnect clears it. While it is false, publish drops messages and
 * subscribe returns null, and a running loop ends on its next check. Sent and received payload
 * sizes are recorded in NetworkStatistics.
 */
package com.valmeza.common.nats

import com.valmeza.common.json.Codecs
import com.valmeza.common.threads.CompatibleThreadGenerator
import com.valmeza.common.threads.ThreadGenerator
import com.fasterxml.jackson.databind.ObjectMapper

import io.nats.client.Connection
import io.nats.client.Message
import io.nats.client.Nats
import io.nats.client.Options
import io.nats.client.Subscription

import java.io.IOException
import java.security.GeneralSecurityException
import java.time.Duration
import java.util.LinkedHashMap
import java.util.function.BiConsumer
import java.util.function.BiFunction

import javax.net.ssl.SSLContext

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * codec turns (mapper, message) into payload bytes; the same mapper is passed to each
 * subscription's converter, so both directions share one format.
 */
class NatsClient(
    private val codec: BiFunction<ObjectMapper, Any, ByteArray> = DEF_CODER,
    private val mapper: ObjectMapper = Codecs.LZ4_SMILE,
    private val threadGenerator: ThreadGenerator = CompatibleThreadGenerator()
) {

    companion object {
        val DEF_CODER: BiFunction<ObjectMapper, Any, ByteArray> = BiFunction { m, o -> m.writeValueAsBytes(o) }
    }

    private val log: Logger = LoggerFactory.getLogger(NatsClient::class.java)
    private var connection: Connection? = null
    /**
     * Written by connect and disconnect on caller threads and read by every subscription loop,
     * hence volatile.
     */
    @Volatile
    private var enabled: Boolean = false
    private val statistics = NetworkStatistics()

    /**
     * Keyed by queue. A queue may have several subscriptions; unsubscribe ends all of them.
     */
    val subMap: MutableMap<String, MutableList<Subscription>> = LinkedHashMap<String, MutableList<Subscription>>()

    /**
     * Encode time in nanoseconds and payload size are traced before the bytes are counted and
     * sent.
     */
    fun publish(queue: String, msg: Any) {

        if (!enabled) {
            log.error("no publishing. client is disabled")
            return
        }

        val t1 = System.nanoTime()
        val array = codec.apply(mapper, msg)
        val t2 = System.nanoTime()
        log.trace("array size: {}, time: {}", array.size, t2 - t1)
        statistics.sent(array.size.toLong())
        connection?.publish(queue, array)
    }

    private fun clientId(msg: Message): String {
        return msg.subject.substring(msg.subject.lastIndexOf(".") + 1)
    }

    /**
     * Removing the entry first makes an unknown queue a no-op; every subscription under the queue
     * is ended.
     */
    fun unsubscribe(queue: String) {
        subMap.remove(queue)?.forEach { it.unsubscribe() }
    }

    /**
     * Returns null when disabled, when no connection exists, or when the connection returns no
     * subscription. Otherwise the subscription is stored in subMap before its reader thread
     * starts.
     */
    fun <T> subscribe(
        queue: String, converter: BiFunction<ObjectMapper?, ByteArray?, T>, handler: BiConsumer<SubjectInfo, T>
    ): Subscription? {

        if (!enabled) {
            return null
        }

        connection?.also { con ->
            con.subscribe(queue)?.also { subscription ->
                subMap.getOrPut(queue) { mutableListOf() }.add(subscription)
                threadGenerator.startThread("subscribe $queue") {
                    // Exits when enabled is cleared or when the subscription becomes inactive, for
                    // example after unsubscribe.
                    while (enabled) {
                        try {
                            if (!subscription.isActive) {
                                log.info(
                                    "subscription is not active, subscription loop can be finished, enabled flag: {}",
                                    enabled
                                )
                                break
                            }
                            // Blocks for up to one hour; a null result means the wait timed out,
                            // and the loop simply goes round again.
                            val msg = subscription.nextMessage(Duration.ofHours(1))

                            if (msg != null) {
                                statistics.received(msg.data.size.toLong())
                                // The handler runs on this subscription's thread, so a slow
                                // handler delays later messages on the same queue.
                                handler.accept(
                                    SubjectInfo(msg.subject),
                                    converter.apply(mapper, msg.data)
                                )
                            } else {
                                log.info("There is no messages for an hour(or another period of time)")
                            }
                        } catch (ex: IllegalStateException) {
                            log.info("looks looks connection is closed, switching off, enabled flag: {}", enabled)
                        }
                    }
                    log.info("subscription $queue is finished")
                }
                return subscription
            }
        }

        return null
    }

    /**
     * The thread name is prefixed with "natsClient: ".
     */
    fun startThread(name: String, run: Runnable) {
        threadGenerator.startThread("natsClient: $name", run)
    }

    /**
     * Uses a 10 s connection timeout and waits 8 s between reconnect attempts.
     */
    @Throws(IOException::class, InterruptedException::class, GeneralSecurityException::class)
    fun connect(
        url: String,
        ssl: Boolean = true,
    ): Boolean {
        val optionsBuilder = Options.Builder()
        optionsBuilder.server(url)

        // The JVM default SSLContext is set on optionsBuilder itself, so it carries into the build
        // passed to connect below.
        if (ssl) {
            val context: SSLContext = SSLContext.getDefault()

            optionsBuilder
                .sslContext(context)
                .build()
        }

        optionsBuilder.connectionTimeout(Duration.ofSeconds(10))
        optionsBuilder.reconnectWait(Duration.ofSeconds(8))

        return connect(optionsBuilder.build())
    }

    /**
     * Always uses TLS with the JVM default context and authenticates with the static JWT and nkey
     * credentials. Timeouts match the url-based connect.
     */
    fun connectSecure(
        url: String,
        jwt: String,
        nkey: String,
    ): Boolean {

        val optionsBuilder = Options.Builder()
        val context: SSLContext = SSLContext.getDefault()

        val options = optionsBuilder
            .server(url)
            .sslContext(context)
            .authHandler(Nats.staticCredentials(jwt.toCharArray(), nkey.toCharArray()))
            .connectionTimeout(Duration.ofSeconds(10))
            .reconnectWait(Duration.ofSeconds(8))
            .build()

        return connect(options)
    }

    /**
     * Sets enabled before connecting and returns false only when no connection object results.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun connect(
        options: Options
    ): Boolean {

        enabled = true
        // A connection left open by an earlier connect is closed, not dropped
        connection?.close()
        connection = Nats.connect(options)

        if (connection == null) {
            log.error("can't establish connection")
            return false
        }

        return true
    }

    /**
     * Clears enabled first so subscription loops stop at their next check. The old connection is
     * closed 111 ms later on a separate thread. The field is cleared at once, so a later connect
     * does not close that connection a second time.
     */
    fun disconnect() {
        enabled = false
        connection?.let { c ->
            log.info("close connection in 111 ms")
            threadGenerator.startThread("disconnect") {
                try {
                    Thread.sleep(111)
                    log.info("close connection {}", c)
                    c.close()
                } catch (e: Exception) {
                    log.error("error during disconnect", e)
                }
            }
        } ?: run {
            log.info("connection is null")
        }

        connection = null
    }
}
