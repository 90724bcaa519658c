package com.valmeza.common.auth2

import com.valmeza.common.auth2.dto.dto.BukaUserDto
import com.valmeza.common.auth2.dto.dto.UserNameDto
import com.valmeza.common.auth2.dto.dto.UserTokenDto
import com.valmeza.common.auth2.dto.msg.ClientRegister
import com.valmeza.common.store.LocalStore
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

class AuthRegularClient(val store: LocalStore, authServer: String) : AuthCommonClient(authServer) {

    val log: Logger = LoggerFactory.getLogger(AuthRegularClient::class.java)

    fun getAuthData(app: String, secondTry: Boolean = false): UserTokenDto {
        val nkey = store.get("auth.nkey.${app}")
        val jwt = store.get("auth.jwt.${app}")
        var login = store.get("auth.login")
        // Tokens are kept per app but the login is shared by all apps; all three must be stored
        // strings to skip the server call.
        if (nkey != null && jwt != null && nkey is String && jwt is String && login != null && login is String) {
            log.info("all required data present and may proceed authorization")
            return UserTokenDto(app, nkey, jwt, login)
        }
        var password = store.get("auth.password")
        //lest try to authorize
        if (login != null && login is String && password != null && password is String) {
            log.info("login detected proceed login")
            try {
                val result = makeCallWithHeaders<UserTokenDto>(
                    "POST", "", "/api/client/login",
                    mapOf(
                        "X-User-ID" to login,
                        "X-User-Password" to password,
                        "X-Application" to app
                    )
                )
                log.info("Authentication successful, token received")
                var dto: UserTokenDto = result
                store.put("auth.nkey.${app}", dto.nkeySeed)
                store.put("auth.jwt.${app}", dto.jwt)
                return UserTokenDto(app, dto.nkeySeed, dto.jwt, login)
            } catch (err: RuntimeException) {
                err.printStackTrace()
                log.error("Authentication failed: ${err.message}", err)
                //try registration
            }
        }
        //registration procedure
        log.info("register random user")
        // Random UUIDs serve as both login and password of the new account.
        var newLogin = UUID.randomUUID().toString()
        var newPassword = UUID.randomUUID().toString()
        val result = makeCall<BukaUserDto>(
            "POST", "",
            "/api/client/register",
            ClientRegister(newLogin, null, newPassword)
        )
        var dto: BukaUserDto = result
        log.info("new user is $dto")
        // Credentials are stored and saved before the retry, so the nested call takes the login
        // branch with them.
        store.put("auth.login", newLogin)
        store.put("auth.password", newPassword)
        store.save()
        if (secondTry) {
            log.error("second try, still not ok")
            throw RuntimeException("Authentication failed")
        }
        log.info("try to authenticate again")
        // Retries once: the nested call runs with secondTry = true, so another failure throws
        // instead of recursing again.
        return getAuthData(app, true)
    }

    fun getUserName(userId: String, app: String="default", lang: String = "en"): UserNameDto {
        log.info("Getting user name for user ID: $userId with language: $lang")
        // Both credentials must already be stored; missing ones throw before any registration can
        // happen.
        val login = store.get("auth.login") as? String ?: throw RuntimeException("User not logged in")
        val password = store.get("auth.password") as? String ?: throw RuntimeException("User password not found")
        val url = "/api/client/user/%s/name".format(userId)
        var finalUrl = url
        // The default "en" adds no parameter; lang = "de" gives /api/client/user/42/name?lang=de.
        if (lang != "en") {
            finalUrl += "?lang=$lang"
        }
        var userHeaders =mapOf("X-User-ID" to login,"X-User-Password" to password,"X-Application" to app)
        getAuthData(app)
        log.info("Making authenticated request with token and user credentials")
        val result = makeCallWithHeaders<UserNameDto>(
            "GET", "", finalUrl,
            userHeaders
        )
        return result
    }
}
