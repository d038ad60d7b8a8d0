/*
 * Saves a WidgetThemeSelection to a private SharedPreferences file and reads it back. Save writes
 * all three fields in one edit, and load passes the raw stored values to
 * decodeWidgetThemeSelection.
 */
package com.fentatro.app.widget

import android.content.Context

internal object WidgetThemeStore {
    /**
     * Uses commit, so the call blocks and returns whether the write succeeded.
     */
    fun save(
        context: Context,
        selection: WidgetThemeSelection,
    ): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE_THEME, selection.baseTheme.storageValue)
            .putString(KEY_ACCENT_MODE, selection.accentMode.storageValue)
            .putBoolean(KEY_FOLLOWS_SYSTEM, selection.followsSystemTheme)
            .commit()

    fun load(context: Context): WidgetThemeSelection {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Keys that were never saved come through as null strings, and an unset follows-system
        // flag reads as false.
        return decodeWidgetThemeSelection(
            storedBaseTheme = preferences.getString(KEY_BASE_THEME, null),
            storedAccentMode = preferences.getString(KEY_ACCENT_MODE, null),
            followsSystemTheme = preferences.getBoolean(KEY_FOLLOWS_SYSTEM, false),
        )
    }

    private const val PREFERENCES_NAME = "fentatro_widget_theme"
    private const val KEY_BASE_THEME = "base_theme"
    private const val KEY_ACCENT_MODE = "accent_mode"
    private const val KEY_FOLLOWS_SYSTEM = "follows_system"
}
