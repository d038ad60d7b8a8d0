package com.fentatro.app.data.auth

import androidx.datastore.preferences.core.MutablePreferences

import com.fentatro.app.data.api.UserDto

internal fun saveUserPreferences(
    store: TokenStore,
    user: UserDto,
    fallbackEmail: String?,
    prefs: MutablePreferences,
) {
    // A missing or blank id keeps the stored id; otherwise it is trimmed, then cut to 128 chars.
    user.id?.trim()?.takeIf { it.isNotBlank() }?.let { prefs[store.userIdKey] = it.take(128) }
    // A blank user e-mail falls back to the supplied one; the stored value is normalized to lower case.
    val emailValue = (user.email?.takeIf { it.isNotBlank() } ?: fallbackEmail)
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.isNotBlank() }
    if (emailValue != null) {
        prefs[store.emailKey] = emailValue.take(128)
    } else {
        prefs.remove(store.emailKey)
    }
    // Not trimmed; a blank name keeps the stored one, longer names cut to 64.
    user.displayName?.takeIf { it.isNotBlank() }?.let { prefs[store.displayNameKey] = it.take(64) }
}
