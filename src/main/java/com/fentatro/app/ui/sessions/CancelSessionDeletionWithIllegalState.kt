/*
 * Cancels a pending session deletion in the recovery store; any failure from that cancel is added
 * as suppressed to the given IllegalStateException.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.chat.PendingChatSessionDeletion

private suspend fun SessionListViewModel.cancelSessionDeletionWithIllegalState(
    failure: IllegalStateException,
    deletion: PendingChatSessionDeletion,
) {
    try {
        pendingChatRecoveryStore.cancelSessionDeletion(deletion)
    } catch (cleanupFailure: Throwable) {
        failure.addSuppressed(cleanupFailure)
    }
}
