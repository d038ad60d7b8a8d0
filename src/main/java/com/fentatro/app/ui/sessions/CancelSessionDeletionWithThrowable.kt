/*
 * Cancels a pending session deletion; any exception thrown while cancelling is added as suppressed
 * to the given failure, so it is kept.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.chat.PendingChatSessionDeletion

internal suspend fun SessionListViewModel.cancelSessionDeletionWithThrowable(
    failure: Throwable,
    deletion: PendingChatSessionDeletion,
) {
    try {
        pendingChatRecoveryStore.cancelSessionDeletion(deletion)
    } catch (cleanupFailure: Throwable) {
        failure.addSuppressed(cleanupFailure)
    }
}
