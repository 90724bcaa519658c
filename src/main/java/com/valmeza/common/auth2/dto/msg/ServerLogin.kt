/*
 * Holds only an application name for a server login message.
 */
package com.valmeza.common.auth2.dto.msg

data class ServerLogin(val app:String)
