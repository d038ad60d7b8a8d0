/*
 * Stores a base theme and accent together through writeExplicitTheme, the writer the legacy
 * migration also uses.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppearanceThemeEdit(
    baseTheme: BaseTheme,
    accentMode: AccentMode,
) {
    writeExplicitTheme(baseTheme, accentMode)
}
