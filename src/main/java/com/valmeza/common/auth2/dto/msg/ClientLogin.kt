/*
 * Holds the application, login and password sent with a client login.
 */
package com.valmeza.common.auth2.dto.msg

data class ClientLogin(val app:String,
                  val login:String,
                  val password:String)
