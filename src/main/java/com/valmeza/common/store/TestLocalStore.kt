package com.valmeza.common.store

class TestLocalStore : LocalStore {

    private val map = mutableMapOf<String, Any>()

    override fun put(key: String, value: Any) {
        // Values are kept as toString() text, so 1000 comes back as "1000".
        map[key] = value.toString()
    }

    override fun get(key: String): Any? = map[key]

    // The stored text of a number is no number, so a numeric default is returned for it.
    @Suppress("UNCHECKED_CAST")
    override fun <T> getOr(key: String, defaultValue: T): T =
        get(key)?.takeIf { defaultValue == null || defaultValue::class.java.isInstance(it) } as? T ?: defaultValue

    override fun delete(key: String) {
        map.remove(key)
    }

    /**
     * Nothing is persisted; load and save are no-ops.
     */
    override fun load() {
    }

    override fun save() {
    }
}
