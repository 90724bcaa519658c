/*
 * String-keyed value store whose contents persist through explicit save and load calls.
 */
package com.valmeza.common.store

interface LocalStore {
    fun put(key: String, value: Any)
    operator fun get(key: String): Any?
    fun <T> getOr(key: String, defaultValue: T): T
    fun delete(key: String)
    fun load()
    fun save()
}
