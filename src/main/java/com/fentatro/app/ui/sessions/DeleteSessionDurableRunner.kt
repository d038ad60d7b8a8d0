/*
 * Forwards a durable session deletion to completeDurableDeletion, passing the expected auth
 * snapshot as authSession and the deletion, session id and account hashes unchanged.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatSessionDeletion

private suspend fun SessionListViewModel.deleteSessionDurableRunner(
    deletion: PendingChatSessionDeletion,
    sessionId: String,
    expectedSession: AuthSessionSnapshot,
    accountHashes: Set<String>,
) {
    completeDurableDeletion(
        deletion = deletion,
        sessionId = sessionId,
        authSession = expectedSession,
        accountHashes = accountHashes,
    )
}
