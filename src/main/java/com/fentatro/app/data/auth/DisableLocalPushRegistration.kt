/*
 * Asks pushRegistrationManager to disable push registration locally for logout.
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.disableLocalPushRegistration() {
    pushRegistrationManager.disableLocallyForLogout()
}
