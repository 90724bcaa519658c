package com.valmeza.tetris

import java.io.File
import java.net.Socket
import stubs.AuthServerStub
import stubs.TetrisGameServerStub

/**
 * The stand-in servers of network play, started by a test on this machine: Debian's nats-server
 * with TLS on localhost:4222, the auth stand-in on localhost:8080 and, when asked, the tetris game
 * server stand-in. TetrisClient is pointed at them.
 */
class NetworkStubs(withGameServer: Boolean = true) : AutoCloseable {
    private val nats: Process
    val auth: AuthServerStub
    private val game: TetrisGameServerStub?

    init {
        check(ProcessBuilder("stubs/make-certs.sh", "target/stubs").inheritIO().start().waitFor() == 0)
        val binary = listOf("/usr/sbin/nats-server", "/usr/bin/nats-server").firstOrNull { File(it).exists() } ?: "nats-server"
        nats = ProcessBuilder(binary, "-c", "stubs/nats-server.conf").redirectErrorStream(true)
            .redirectOutput(File("target/stubs/nats-test.log")).start()
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("localhost", 4222).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "nats-server did not start" }
            Thread.sleep(100)
        }
        auth = AuthServerStub()
        System.setProperty("tetris.authServer", "http://localhost:8080")
        System.setProperty("tetris.natsServer", "localhost:4222")
        game = if (withGameServer) TetrisGameServerStub(graceMs = 0) else null
    }

    override fun close() {
        game?.close()
        auth.close()
        nats.destroy()
        nats.waitFor()
    }
}
