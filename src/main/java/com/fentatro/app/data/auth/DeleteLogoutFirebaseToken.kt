/*
 * Suspends while the push registration manager deletes the Firebase token at logout.
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.deleteLogoutFirebaseToken() {
    pushRegistrationManager.deleteFirebaseTokenForLogoutBestEffort()
}
