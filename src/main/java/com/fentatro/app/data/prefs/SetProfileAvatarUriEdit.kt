/*
 * Stores or clears the profile avatar URI in a preferences edit.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setProfileAvatarUriEdit(
    uri: String?,
    appPreferences: AppPreferences,
) {
    // Null, empty or whitespace-only input removes the key, and any other string is stored as
    // given, without trimming.
    if (uri.isNullOrBlank()) {
        remove(appPreferences.profileAvatarUriKey)
    } else {
        this[appPreferences.profileAvatarUriKey] = uri
    }
}
