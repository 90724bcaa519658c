/*
 * Gets per-application credentials (an nkey seed and a JWT) and falls back step by step: it uses
 * cached values from LocalStore, then logs in with the stored login and password, and finally
 * registers a random user. getAuthData runs these stages in order and calls itself once more after
 * registering. getUserName reads the stored credentials, runs getAuthData, then sends a GET for a
 * user's name. Token keys get the app name as a suffix, while login and password are shared by all
 * apps.
 */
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

    /**
     * With secondTry false there are at most two login attempts; if the second one fails, another
     * random user is registered and then the RuntimeException is thrown.
     */
    fun getAuthData(app: String, secondTry: Boolean = false): UserTokenDto {
        val nkey = store.get("$CLIENT_AUTH_NKEY.${app}")
        val jwt = store.get("$CLIENT_AUTH_JWT.${app}")
        var login = store.get(AUTH_LOGIN)
        if (nkey != null && jwt != null && nkey is String && jwt is String && login != null && login is String) {
            log.info("all required data present and may proceed authorization")
            return UserTokenDto(app, nkey, jwt, login)
        }
        var password = store.get(AUTH_PASSWORD)
        //lest try to authorize
        if (login != null && login is String && password != null && password is String) {
            log.info("login detected proceed login")
            try {
                val dto = makeCallWithHeaders<UserTokenDto>(
                    "POST", "", URL_CLIENT_LOGIN,
                    mapOf(
                        "X-User-ID" to login,
                        "X-User-Password" to password,
                        "X-Application" to app
                    )
                )
                log.info("Authentication successful, token received")
                // Caching the tokens under app-suffixed keys lets the next call return at the
                // first check without a request.
                store.put("$CLIENT_AUTH_NKEY.${app}", dto.nkeySeed)
                store.put("$CLIENT_AUTH_JWT.${app}", dto.jwt)
                return UserTokenDto(app, dto.nkeySeed, dto.jwt, login)
            } catch (err: RuntimeException) {
                err.printStackTrace()
                log.error("Authentication failed: ${err.message}", err)
                //try registration
            }
        }
        //registration procedure
        log.info("register random user")
        // Two random UUID strings become the new login and password, which replace any stored
        // pair.
        var newLogin = UUID.randomUUID().toString()
        var newPassword = UUID.randomUUID().toString()
        val dto = makeCall<BukaUserDto>(
            "POST", "",
            URL_CLIENT_REGISTER,
            ClientRegister(newLogin, null, newPassword)
        )
        log.info("new user is $dto")
        // These are stored and saved before the retry, so the recursive call's login stage finds
        // them.
        store.put(AUTH_LOGIN, newLogin)
        store.put(AUTH_PASSWORD, newPassword)
        store.save()
        if (secondTry) {
            log.error("second try, still not ok")
            throw RuntimeException("Authentication failed")
        }
        log.info("try to authenticate again")
        return getAuthData(app, true)
    }

    fun getUserName(userId: String, app: String="default", lang: String = "en"): UserNameDto {
        log.info("Getting user name for user ID: $userId with language: $lang")
        // Credentials are read before getAuthData runs, so a store without them throws here rather
        // than registering a user.
        val login = store.get(AUTH_LOGIN) as? String ?: throw RuntimeException("User not logged in")
        val password = store.get(AUTH_PASSWORD) as? String ?: throw RuntimeException("User password not found")
        val url = URL_CLIENT_USER_NAME.format(userId)
        var finalUrl = url
        // The language goes in as a query only when it isn't "en", so lang "de" gives
        // "<url>?lang=de".
        if (lang != "en") {
            finalUrl += "?lang=$lang"
        }
        var userHeaders =mapOf("X-User-ID" to login,"X-User-Password" to password,"X-Application" to app)
        getAuthData(app)
        log.info("Making authenticated request with token and user credentials")
        return makeCallWithHeaders<UserNameDto>(
            "GET", "", finalUrl,
            userHeaders
        )
    }
}
