/*
 * Reports a successful authentication with the login, a JWT and an nkey.
 */
package com.valmeza.common.auth2.dto.response

class AuthSuccess(val login: String, val jwt: String, val nkey: String)
