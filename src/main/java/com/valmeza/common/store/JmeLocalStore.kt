/*
 * Backs the key-value store with jME AppSettings, which load and save through the given name. Each
 * put marks the store dirty, and finalize checks that mark.
 */
package com.valmeza.common.store

import com.jme3.system.AppSettings

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class JmeLocalStore(private val settings: AppSettings, private val name: String) : LocalStore {

    private val log: Logger = LoggerFactory.getLogger(JmeLocalStore::class.java)
    private var needSave = false
    init {
        settings.load(name)
    }

    override fun put(key: String, value: Any) {
        settings[key] = value
        needSave = true
    }

    override fun get(key: String): Any? = settings[key]

    /**
     * Returns the default when the key is missing or its value isn't an instance of the default's
     * class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> getOr(key: String, defaultValue: T): T =
        settings[key]?.takeIf { defaultValue == null || defaultValue::class.java.isInstance(it) } as? T ?: defaultValue

    override fun delete(key: String) {
        settings.remove(key)
    }

    override fun save() {
        log.info("save, needSave: $needSave")
        settings.save(name)
    }

    override fun load() {
        settings.load(name)
    }

    /**
     * Saves at finalization only if put has run since construction.
     */
    fun finalize() {
        if (needSave) {
            save()
        }
    }
}
