package com.fentatro.app.ui.sessions

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatSessionDeletion

/**
 * Runs the durable cleanup after the remote deletion failed. A cleanup failure never escapes from
 * here and is only recorded on error.
 */
private suspend fun SessionListViewModel.deleteSessionRemoteOutcome(
    error: Throwable,
    deletion: PendingChatSessionDeletion,
    sessionId: String,
    expectedSession: AuthSessionSnapshot,
    accountHashes: Set<String>
) {
    // A failure of the durable cleanup is kept on the original error instead of replacing it.
    runCatching {
        completeDurableDeletion(
            deletion = deletion,
            sessionId = sessionId,
            authSession = expectedSession,
            accountHashes = accountHashes
        )
    }.onFailure(error::addSuppressed)
}
