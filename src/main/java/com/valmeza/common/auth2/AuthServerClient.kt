package com.valmeza.common.auth2

import com.valmeza.common.auth2.dto.dto.UserTokenDto
import com.valmeza.common.auth2.dto.msg.ServerLogin
import com.valmeza.common.store.LocalStore
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Sign-in of a game server: the NATS credentials come from the store, else from the auth server,
 * which takes the server secret as bearer token.
 */
class AuthServerClient(val store: LocalStore, private val secret: String, authServer: String) : AuthCommonClient(authServer) {

    val log: Logger = LoggerFactory.getLogger(AuthServerClient::class.java)

    fun getAuthData(app: String): UserTokenDto {
        val nkey = store[SERVER_AUTH_NKEY]
        val jwt = store[SERVER_AUTH_JWT]
        if (nkey is String && jwt is String) {
            log.info("stored server credentials are used")
            return UserTokenDto(app, nkey, jwt, "server")
        }
        val dto = makeCall<UserTokenDto>("POST", secret, URL_SERVER_LOGIN, ServerLogin(app))
        store.put(SERVER_AUTH_NKEY, dto.nkeySeed)
        store.put(SERVER_AUTH_JWT, dto.jwt)
        store.save()
        return dto
    }
}
