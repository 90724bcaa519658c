package com.valmeza.common.auth2.dto.dto

/**
 * The user that registration created, as the auth server answers it.
 */
data class BukaUserDto(val login: String,
                       val name: String?
)
