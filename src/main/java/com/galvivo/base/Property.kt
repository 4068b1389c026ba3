/*
 * Backs key/value settings with a java.util.Properties file. Callers get and set values in memory
 * and must call writeProperties to persist them. Each method locks the instance, so concurrent
 * callers see whole updates.
 */
package com.galvivo.base

import com.gcp.hivecore.HiveCoreInitProvider
import java.io.File
import java.util.Properties

/**
 * A key/value file in the app's files dir. Values are read from the file when the object is made;
 * changes stay in memory until writeProperties.
 */
class Property(private val fileName: String) {

    enum class PropertySaveOption {
        /** Keep an empty string as a value; without it an empty value removes the key. */
        SaveEmptyString
    }

    private val properties = Properties()

    init {
        // A missing file leaves the object empty rather than failing.
        file().takeIf { it.isFile }?.inputStream()?.use { properties.load(it) }
    }

    private fun file() = File(HiveCoreInitProvider.getInitContext().filesDir, fileName)

    @Synchronized
    fun getValue(key: String): String? = properties.getProperty(key)

    @Synchronized
    fun getValue(key: String, defaultValue: String): String = properties.getProperty(key, defaultValue)

    @Synchronized
    fun setValue(key: String, value: String?, option: PropertySaveOption? = null) {
        // For example, setValue(k, "") removes k, while setValue(k, "", SaveEmptyString) stores an
        // empty string; null always removes.
        if (value == null || (value.isEmpty() && option != PropertySaveOption.SaveEmptyString)) {
            properties.remove(key)
        } else {
            properties.setProperty(key, value)
        }
    }

    @Synchronized
    fun removeValue(key: String) {
        properties.remove(key)
    }

    @Synchronized
    fun writeProperties() {
        val file = file()
        file.parentFile?.mkdirs()
        // Rewrites the whole file from memory, so keys removed in memory disappear from disk too.
        file.outputStream().use { properties.store(it, null) }
    }

    @Synchronized
    fun deletePropertyFile() {
        properties.clear()
        file().delete()
    }

    /**
     * INSTANCE is created on first use. A second Property("hive.properties") is a separate object
     * over the same file: it sees only what was written to disk, and the two objects don't share a
     * lock.
     */
    companion object {
        /** The app's default property file. */
        val INSTANCE: Property by lazy { Property("hive.properties") }
    }
}
