/*
 * Writes an accent mode selection into a preferences edit through writeAccentModeSelection.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAccentModeEdit(accentMode: AccentMode) {
    writeAccentModeSelection(accentMode)
}
