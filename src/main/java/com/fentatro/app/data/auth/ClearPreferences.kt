/*
 * Removes every key from the given mutable preferences, not only tokens.
 */
package com.fentatro.app.data.auth

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearPreferences(prefs: MutablePreferences) {
    prefs.clear()
}
