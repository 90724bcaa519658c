/*
 * Unchecked exception that carries no fields and no custom message.
 */
package com.valmeza.common.auth2.exceptions

class AuthErrNotFound : RuntimeException() {
}
