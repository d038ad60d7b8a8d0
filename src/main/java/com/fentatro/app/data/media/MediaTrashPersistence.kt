/*
 * Stores a single string trash value, where write and clear report success as a Boolean; by
 * default no retention days are read, a retention write reports true without storing anything, and
 * observe never calls back.
 */
package com.fentatro.app.data.media

interface MediaTrashPersistence {
    fun read(): String?
    fun write(value: String): Boolean
    fun clear(): Boolean
    fun readRetentionDays(): Int? = null
    fun writeRetentionDays(days: Int): Boolean = true
    fun observe(onChanged: () -> Unit) {}
}
