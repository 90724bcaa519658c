/*
 * Unchecked exception holding an integer code, which data-class equality compares.
 */
package com.valmeza.common.auth2.exceptions

data class AuthErrNotDefined(val code: Int) : RuntimeException() {
}
