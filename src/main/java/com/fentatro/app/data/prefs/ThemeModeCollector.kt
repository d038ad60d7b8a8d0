/*
 * Reduces each Preferences snapshot to a single ThemeMode. The three raw theme keys are decoded
 * the same way as in AppearancePreferencesCollector, then wrapped in an AppearancePreferences
 * whose themeMode property supplies the emitted value.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeModeCollector(
    private val collector: FlowCollector<ThemeMode>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val resolved = decodeAppearanceTheme(
            baseThemeRaw = value[appPreferences.baseThemeKey],
            accentModeRaw = value[appPreferences.accentModeKey],
            legacyThemeModeRaw = value[appPreferences.themeModeKey]
        )
        // Only the theme fields are passed, so the other AppearancePreferences fields keep their
        // constructor defaults.
        collector.emit(
            AppearancePreferences(
                baseTheme = resolved.baseTheme,
                accentMode = resolved.accentMode,
                followsSystemTheme = resolved.followsSystemTheme
            ).themeMode
        )
    }
}
