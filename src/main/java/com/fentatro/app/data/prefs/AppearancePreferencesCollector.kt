/*
 * Turns each Preferences snapshot from upstream into one AppearancePreferences value and emits it
 * to the wrapped downstream collector. The theme fields come from decodeAppearanceTheme over the
 * base theme, accent mode and legacy theme mode keys. The remaining fields are read from their own
 * keys.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AppearancePreferencesCollector(
    private val collector: FlowCollector<AppearancePreferences>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val resolved = decodeAppearanceTheme(
            baseThemeRaw = value[appPreferences.baseThemeKey],
            accentModeRaw = value[appPreferences.accentModeKey],
            legacyThemeModeRaw = value[appPreferences.themeModeKey]
        )
        // A missing interface scale key becomes 1f before it is normalized, and a missing
        // reduceAnimations key becomes false.
        collector.emit(
            AppearancePreferences(
                baseTheme = resolved.baseTheme,
                accentMode = resolved.accentMode,
                followsSystemTheme = resolved.followsSystemTheme,
                textSizeMode = TextSizeMode.fromStorage(value[appPreferences.textSizeModeKey]),
                interfaceScale = normalizedInterfaceScaleSelection(
                    value[appPreferences.interfaceScaleKey] ?: 1f
                ),
                reduceAnimations = value[appPreferences.reduceAnimationsKey] ?: false
            )
        )
    }
}
