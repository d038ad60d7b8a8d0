/*
 * Suspends while the app preferences drop their user data settings.
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.clearUserDataSettings() {
    appPreferences.clearUserDataSettings()
}
