/*
 * Suspending contract that AppModule binds to BriefSnapshotWorkController.
 */
package com.fentatro.app.domain.brief

interface AccountScopedWorkCanceller {
    suspend fun cancelAndJoin()
}
