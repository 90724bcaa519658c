/*
 * Holds an application name, an nkey seed, a JWT and a login as mutable fields.
 */
package com.valmeza.common.auth2.dto.dto

data class UserTokenDto(var application: String,
                        var nkeySeed: String,
                        var jwt: String,
                        var login: String
)
