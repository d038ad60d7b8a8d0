/*
 * Stores a flag under a Boolean key that the caller supplies, so the caller decides which
 * notification setting changes.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.setAgentServiceNotificationsEdit(
    key: Preferences.Key<Boolean>,
    enabled: Boolean,
) {
    this[key] = enabled
}
