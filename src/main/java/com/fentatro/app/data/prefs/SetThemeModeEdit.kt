/*
 * Maps a theme mode onto stored entries: SYSTEM keeps the legacy mode entry, and each other mode
 * becomes an explicit base theme and accent pair.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setThemeModeEdit(
    mode: ThemeMode,
    appPreferences: AppPreferences,
) {
    when (mode) {
        // With no base theme and a legacy mode stored, the state matches the condition under which
        // migrateLegacyAppearance runs.
        ThemeMode.SYSTEM -> {
            remove(appPreferences.baseThemeKey)
            this[appPreferences.themeModeKey] = ThemeMode.SYSTEM.storageValue
            this[appPreferences.accentModeKey] = AccentMode.CORAL.storageValue
        }

        // For example, PEARL becomes a WHITE base with an IRIS accent, the only mode here that
        // does not use CORAL.
        ThemeMode.DARK -> writeExplicitTheme(BaseTheme.DARK, AccentMode.CORAL)
        ThemeMode.PEARL -> writeExplicitTheme(BaseTheme.WHITE, AccentMode.IRIS)
        ThemeMode.BROWN -> writeExplicitTheme(BaseTheme.CLASSIC, AccentMode.CORAL)
        ThemeMode.LIGHT -> writeExplicitTheme(BaseTheme.WHITE, AccentMode.CORAL)
    }
}
