package com.fentatro.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.preferencesDataStore
import com.fentatro.app.data.agent.AgentIntegrationType
import kotlinx.coroutines.flow.Flow

internal val Context.appPrefsDataStore: DataStore<Preferences>
    by preferencesDataStore(
        name = "vitalik_app_prefs",
        corruptionHandler = emptyPreferencesCorruptionHandler(),
    )

internal val Context.safeAppPreferencesData: Flow<Preferences>
    get() = appPrefsDataStore.data.recoverPreferencesRead("application preferences")

// Explicitly stored values win; otherwise they are derived from the legacy theme_mode value.
fun decodeAppearanceTheme(
    storedBaseTheme: String?,
    storedAccentMode: String?,
    legacyThemeMode: String?,
): DecodedAppearanceTheme {
    val explicitBaseTheme = BaseTheme.fromStorage(storedBaseTheme)
    val legacyMode = ThemeMode.fromStorage(legacyThemeMode)
    // Only a legacy SYSTEM value with no stored base_theme follows the system; any explicit
    // base_theme turns this off.
    val followsSystemTheme = explicitBaseTheme == null && legacyMode == ThemeMode.SYSTEM
    val baseTheme = explicitBaseTheme ?: when (legacyMode) {
        ThemeMode.BROWN -> BaseTheme.CLASSIC
        ThemeMode.DARK -> BaseTheme.DARK
        ThemeMode.LIGHT, ThemeMode.PEARL -> BaseTheme.WHITE
        // WHITE is a placeholder here; materializeLegacyAppearance swaps it for DARK or WHITE from
        // the system setting.
        ThemeMode.SYSTEM -> BaseTheme.WHITE
    }
    val accentMode = AccentMode.fromStorage(storedAccentMode) ?: when (legacyMode) {
        // Only legacy PEARL implies IRIS. With no stored keys, PEARL decodes to WHITE + IRIS and
        // DARK to DARK + CORAL.
        ThemeMode.PEARL -> AccentMode.IRIS
        else -> AccentMode.CORAL
    }
    return DecodedAppearanceTheme(
        baseTheme = baseTheme,
        accentMode = accentMode,
        followsSystemTheme = followsSystemTheme,
    )
}

fun materializeLegacyAppearance(
    decoded: DecodedAppearanceTheme,
    systemDark: Boolean,
): DecodedAppearanceTheme = if (decoded.followsSystemTheme) {
    decoded.copy(
        baseTheme = if (systemDark) BaseTheme.DARK else BaseTheme.WHITE,
        followsSystemTheme = false,
    )
} else {
    decoded
}

internal fun MutablePreferences.writeExplicitTheme(baseTheme: BaseTheme, accentMode: AccentMode) {
    this[PreferencesKeys.stringKey("base_theme")] = baseTheme.storageValue
    this[PreferencesKeys.stringKey("accent_mode")] = accentMode.storageValue
    remove(PreferencesKeys.stringKey("theme_mode"))
}

fun MutablePreferences.writeBaseThemeSelection(baseTheme: BaseTheme) {
    val baseThemeKey = PreferencesKeys.stringKey("base_theme")
    val accentModeKey = PreferencesKeys.stringKey("accent_mode")
    val themeModeKey = PreferencesKeys.stringKey("theme_mode")
    // Decode before overwriting so an accent that came from theme_mode survives its removal, e.g.
    // PEARL keeps IRIS.
    val currentTheme = decodeAppearanceTheme(
        storedBaseTheme = this[baseThemeKey],
        storedAccentMode = this[accentModeKey],
        legacyThemeMode = this[themeModeKey],
    )
    this[baseThemeKey] = baseTheme.storageValue
    this[accentModeKey] = currentTheme.accentMode.storageValue
    remove(themeModeKey)
}

/**
 * base_theme and theme_mode are left as they are, so a base theme still derived from theme_mode
 * stays derived.
 */
fun MutablePreferences.writeAccentModeSelection(accentMode: AccentMode) {
    this[PreferencesKeys.stringKey("accent_mode")] = accentMode.storageValue
}

/**
 * Sorting makes equal sets always encode to the same string.
 */
fun encodeAgentIntegrationTypes(values: Set<AgentIntegrationType>): String =
    values.sortedBy { it.name }.joinToString(",") { it.name }

/**
 * Null or empty input gives an empty set; unknown names are dropped and duplicates collapse.
 */
fun decodeAgentIntegrationTypes(value: String?): Set<AgentIntegrationType> =
    value
        .orEmpty()
        .split(',')
        .mapNotNull { stored ->
            AgentIntegrationType.entries.firstOrNull { it.name == stored.trim() }
        }
        .toSet()
