/*
 * Writes a base theme selection into a preferences edit through writeBaseThemeSelection.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setBaseThemeEdit(baseTheme: BaseTheme) {
    writeBaseThemeSelection(baseTheme)
}
