/*
 * Holds locale message strings by key; lookups of an absent key return DEF, so callers never
 * receive null.
 */
package com.valmeza.messages

class Messages {

    private val backing: MutableMap<String, String> = mutableMapOf()

    val map: Map<String,String>
        get() {
            return this.backing
        }

    operator fun get(key: String): String {
        return this.map[key] ?: DEF
    }

    fun putAll(map: Map<String, String>) {
        this.backing.putAll(map)
    }

    companion object {

        const val DEF = "<not set>"

    }
}
