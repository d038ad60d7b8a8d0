package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.cancelMediaTrashCleanup() {
    // Suspends until the media trash cleanup controller's cancel-and-join returns.
    mediaTrashCleanupController.cancelAndJoin()
}
