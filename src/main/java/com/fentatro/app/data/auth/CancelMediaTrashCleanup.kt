/*
 * Suspends until the cleaner's media trash cleanup controller finishes cancelAndJoin.
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.cancelMediaTrashCleanup() {
    mediaTrashCleanupController.cancelAndJoin()
}
