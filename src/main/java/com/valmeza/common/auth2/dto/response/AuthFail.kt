/*
 * Reports a failed authentication and carries only the login involved.
 */
package com.valmeza.common.auth2.dto.response

class AuthFail(val login: String
)
