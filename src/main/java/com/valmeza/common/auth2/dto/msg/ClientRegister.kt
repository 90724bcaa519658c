/*
 * Holds a login, an optional name and a password for client registration.
 */
package com.valmeza.common.auth2.dto.msg

data class ClientRegister(val login:String,
                     val name:String?,
                     val password:String)
