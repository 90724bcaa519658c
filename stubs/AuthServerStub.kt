// Stand-in of the sign-in (auth) server of network play, for this machine: plain HTTP on
// localhost:8080 with the paths that AuthCommonClient, AuthRegularClient and AuthServerClient
// call. Users are kept in memory; every login gets a fresh user nkey seed and user JWT made with
// jnats. A server's secret is taken as it is.
package stubs

import com.valmeza.common.auth2.AuthCommonClient
import com.valmeza.common.auth2.dto.dto.BukaUserDto
import com.valmeza.common.auth2.dto.dto.UserNameDto
import com.valmeza.common.auth2.dto.dto.UserTokenDto
import com.valmeza.common.auth2.dto.msg.ClientRegister
import com.valmeza.common.auth2.dto.msg.ServerLogin
import com.valmeza.games.lobby.service.NameGeneratorService
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.nats.client.NKey
import io.nats.client.support.JwtUtils
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory

class AuthServerStub(port: Int = 8080) : AutoCloseable {
    private data class User(val password: String, val name: String, val colorEn: String)

    private val log = LoggerFactory.getLogger(AuthServerStub::class.java)
    private val mapper = jacksonObjectMapper()
    private val random = SecureRandom()
    private val account = NKey.createAccount(random)
    private val users = ConcurrentHashMap<String, User>()
    private val names = NameGeneratorService()
    private val colors = AuthServerStub::class.java.getResourceAsStream("/player-colors.properties")!!
        .use { Properties().apply { load(it) } }.stringPropertyNames().toList()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/api/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                log.error("request failed: ${ex.requestURI}", e)
                reply(ex, 400, mapOf("error" to e.message))
            }
        }
        server.start()
        log.info("auth stand-in listens on {}", server.address)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val headers = ex.requestHeaders
        when {
            path == AuthCommonClient.URL_CLIENT_REGISTER -> {
                val msg = mapper.readValue<ClientRegister>(ex.requestBody)
                val user = User(msg.password, msg.name ?: names.generateName().substringBeforeLast(' '), colors.random())
                if (users.putIfAbsent(msg.login, user) != null) return reply(ex, 409, mapOf("error" to "login taken"))
                reply(ex, 200, BukaUserDto(msg.login, user.name))
            }
            path == AuthCommonClient.URL_CLIENT_LOGIN -> {
                if (signedIn(headers) == null) return reply(ex, 401, mapOf("error" to "refused"))
                reply(ex, 200, token(headers.getFirst("X-Application") ?: "default", headers.getFirst("X-User-ID")))
            }
            path.startsWith("/api/client/user/") && path.endsWith("/name") -> {
                if (signedIn(headers) == null) return reply(ex, 401, mapOf("error" to "refused"))
                val user = users[path.removePrefix("/api/client/user/").removeSuffix("/name")]
                    ?: return reply(ex, 410, mapOf("error" to "no such user"))
                reply(ex, 200, UserNameDto(user.name, user.colorEn))
            }
            path == AuthCommonClient.URL_SERVER_LOGIN -> {
                if (headers.getFirst("Authorization")?.removePrefix("Bearer ").isNullOrBlank()) {
                    return reply(ex, 401, mapOf("error" to "no secret"))
                }
                val msg = mapper.readValue<ServerLogin>(ex.requestBody)
                reply(ex, 200, token(msg.app, "server-${msg.app}"))
            }
            else -> reply(ex, 404, mapOf("error" to "no such path"))
        }
    }

    /** The user whose login and password the headers carry, or null. */
    private fun signedIn(headers: Headers): User? =
        users[headers.getFirst("X-User-ID") ?: ""]?.takeIf { it.password == headers.getFirst("X-User-Password") }

    private fun token(app: String, login: String): UserTokenDto {
        val user = NKey.createUser(random)
        val jwt = JwtUtils.issueUserJWT(account, String(account.publicKey), String(user.publicKey), login)
        return UserTokenDto(app, String(user.seed), jwt, login)
    }

    private fun reply(ex: HttpExchange, code: Int, body: Any) {
        val bytes = mapper.writeValueAsBytes(body)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    AuthServerStub(args.firstOrNull()?.toInt() ?: 8080)
}
