package com.valmeza.common.auth2.dto.dto

/**
 * A user's display name in the asked language, and the English name of the user's colour, which
 * keys player-colors.properties.
 */
data class UserNameDto(val name: String,
                       val colorEn: String?
) {
    fun theName(): String = name

    fun theColorEn(): String? = colorEn
}
