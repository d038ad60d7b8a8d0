/*
 * Converts a stored legacy theme mode into an explicit base theme and accent pair, resolving
 * choices that depend on the system against the device's current night mode.
 */
package com.fentatro.app.data.prefs

import android.content.res.Configuration
import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.migrateLegacyAppearance(
    appPreferences: AppPreferences,
) {
    // Skips when a base theme is already stored or when there is no legacy mode to migrate.
    if (this[appPreferences.baseThemeKey] != null || this[appPreferences.themeModeKey] == null) return

    // The configuration is read at migration time, so the result depends on the device's night
    // mode at that moment.
    val isSystemInDarkTheme = (appPreferences.context.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val materialized = materializeLegacyAppearance(
        decodeAppearanceTheme(
            baseThemeRaw = null,
            accentModeRaw = this[appPreferences.accentModeKey],
            legacyThemeModeRaw = this[appPreferences.themeModeKey],
        ),
        systemDark = isSystemInDarkTheme,
    )
    writeExplicitTheme(materialized.baseTheme, materialized.accentMode)
}
