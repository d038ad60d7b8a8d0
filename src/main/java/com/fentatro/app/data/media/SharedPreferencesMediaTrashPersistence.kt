/*
 * Stores the trash JSON and retention days in a private preferences file. Writes use commit, so
 * callers get a success flag, and changes to either key are forwarded to observers.
 */
package com.fentatro.app.data.media

import android.content.Context
import android.content.SharedPreferences

internal class SharedPreferencesMediaTrashPersistence(
    context: Context,
) : MediaTrashPersistence {
    private val preferences = context.getSharedPreferences(MEDIA_PREFERENCES, Context.MODE_PRIVATE)
    /**
     * SharedPreferences holds listeners only weakly, so this list keeps them from being collected.
     */
    private val listeners = mutableListOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    override fun read(): String? = preferences.getString("trash_entries_v1", null)

    override fun write(value: String): Boolean =
        preferences.edit().putString("trash_entries_v1", value).commit()

    override fun readRetentionDays(): Int? =
        if (preferences.contains("trash_retention_days_v1")) {
            preferences.getInt("trash_retention_days_v1", 30)
        } else {
            null
        }

    override fun writeRetentionDays(days: Int): Boolean =
        preferences.edit().putInt("trash_retention_days_v1", days).commit()

    override fun clear(): Boolean =
        preferences.edit()
            .remove("trash_entries_v1")
            .remove("trash_retention_days_v1")
            .commit()

    override fun observe(onChanged: () -> Unit) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "trash_entries_v1" || key == "trash_retention_days_v1") onChanged()
        }
        listeners += listener
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }
}
