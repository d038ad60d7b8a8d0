/*
 * Restores the persisted ready attachment draft, plus an optional in-flight one, by running
 * restorePersistedAttachmentWithSession inside tokenStore.withMatchingActiveSession, so the
 * restore is tied to the session snapshot the caller expected.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatAttachmentDraft
import com.fentatro.app.data.chat.PendingChatAttachmentSaveResult

internal suspend fun ChatViewModel.restorePersistedAttachmentInExpectedSession(
    expectedSession: AuthSessionSnapshot,
    ready: PendingChatAttachmentDraft,
    inFlight: PendingChatAttachmentDraft?,
): PendingChatAttachmentSaveResult? {
    return tokenStore.withMatchingActiveSession(expectedSession) {
        restorePersistedAttachmentWithSession(ready, inFlight)
    }
}
