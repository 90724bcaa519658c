/*
 * Sends JSON requests to an auth server and decodes each JSON reply into the caller's reified
 * type. Both call methods append a path to authServer to form the address, send the token as a
 * Bearer header, and write a body only when it is non-empty. A 410 reply becomes AuthErrNotFound;
 * any other non-200 reply is logged with its error body and becomes AuthErrNotDefined. makeCall
 * takes any body and serializes non-strings with the shared mapper, while makeCallWithHeaders
 * takes a raw string body plus extra headers.
 */
package com.valmeza.common.auth2

import com.valmeza.common.auth2.exceptions.AuthErrNotDefined
import com.valmeza.common.auth2.exceptions.AuthErrNotFound
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import org.apache.commons.io.IOUtils
import org.slf4j.LoggerFactory

open class AuthCommonClient(
    val authServer: String
) {
    /**
     * The two user-name paths carry a %s placeholder, so they must be formatted before being
     * passed as url.
     */
    companion object {
        const val URL_SERVER_USER_NAME = "/api/server/user/%s/name"
        const val URL_CLIENT_USER_NAME = "/api/client/user/%s/name"

        const val URL_CLIENT_LOGIN = "/api/client/login"
        const val CLIENT_AUTH_NKEY = "auth.nkey"
        const val CLIENT_AUTH_JWT = "auth.jwt"
        const val URL_CLIENT_REGISTER = "/api/client/register"
        const val AUTH_LOGIN = "auth.login"
        const val AUTH_PASSWORD = "auth.password"

        const val URL_SERVER_LOGIN = "/api/server/login"
        const val SERVER_AUTH_NKEY = "server.auth.nkey"
        const val SERVER_AUTH_JWT = "server.auth.jwt"
    }

    /**
     * Both call methods share this mapper, which uses the Kotlin module so it can build Kotlin
     * data classes for T.
     */
    val mapper = jacksonObjectMapper()
    val logCommon = LoggerFactory.getLogger(AuthCommonClient::class.java)

    /**
     * It is inline and reified so readValue can decode into T without a class argument. A String
     * body is sent verbatim and other objects become their JSON text, so an empty string sends no
     * body at all.
     */
    inline fun <reified T> makeCall(method: String, token: String, url: String, body: Any): T {
        val bodyStr = if (body is String) body else mapper.writeValueAsString(body)
        val headers = mapOf<String, String>()
        val con = URI.create(authServer + url).toURL().openConnection() as HttpURLConnection
        con.setRequestProperty("Authorization", "Bearer $token")
        con.setRequestProperty("Content-Type", "application/json")
        headers.forEach { con.setRequestProperty(it.key, it.value) }
        con.requestMethod = method
        con.doInput = true
        if (bodyStr.isNotEmpty()) {
            con.doOutput = true
            con.outputStream.write(bodyStr.toByteArray())
            con.outputStream.flush()
        }

        // Reading responseCode sends the request, and only 200 counts as success, so a 201 or 204
        // still throws AuthErrNotDefined.
        val code = con.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            if (code == HttpURLConnection.HTTP_GONE) {
                throw AuthErrNotFound()
            }
            else {
                logCommon.error("bad result code $code")
                // The error body is read only for logging; when errorStream is null, the logged
                // message is null.
                val errMsg = con.errorStream?.let { IOUtils.toString(it, StandardCharsets.UTF_8) }
                logCommon.info("error message: $errMsg")
                throw AuthErrNotDefined(code)
            }
        }

        // The reply must be JSON that fits T, or the mapper throws.
        return mapper.readValue(con.inputStream)
    }

    /**
     * Same flow as makeCall, but the caller's headers are set after the defaults, so an entry for
     * Content-Type or Authorization replaces them.
     */
    inline fun <reified T> makeCallWithHeaders(method: String, token: String, url: String, headers: Map<String, String>, body: String = ""): T {
        val con = URI.create(authServer + url).toURL().openConnection() as HttpURLConnection
        con.setRequestProperty("Authorization", "Bearer $token")
        con.setRequestProperty("Content-Type", "application/json")
        headers.forEach { con.setRequestProperty(it.key, it.value) }
        con.requestMethod = method
        con.doInput = true
        if (body.isNotEmpty()) {
            con.doOutput = true
            con.outputStream.write(body.toByteArray())
            con.outputStream.flush()
        }

        val code = con.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            if (code == HttpURLConnection.HTTP_GONE) {
                throw AuthErrNotFound()
            }
            else {
                logCommon.error("bad result code $code")
                val errMsg = con.errorStream?.let { IOUtils.toString(it, StandardCharsets.UTF_8) }
                logCommon.info("error message: $errMsg")
                throw AuthErrNotDefined(code)
            }
        }

        return mapper.readValue(con.inputStream)
    }
}
