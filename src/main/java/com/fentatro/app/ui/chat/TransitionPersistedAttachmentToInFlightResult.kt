/*
 * Passes the in-flight attachment save to tokenStore.withMatchingActiveSession along with the
 * expected session, and returns whatever that call yields. If the expected session is null, it
 * returns null without calling the token store or saving anything.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatAttachmentDraft
import com.fentatro.app.data.chat.PendingChatAttachmentSaveResult

internal suspend fun ChatViewModel.transitionPersistedAttachmentToInFlightResult(
    expectedSession: AuthSessionSnapshot?,
    inFlight: PendingChatAttachmentDraft?,
    expectedAttemptId: Long,
    persisted: PendingChatAttachmentDraft,
    attachments: List<ChatAttachment>
): PendingChatAttachmentSaveResult? = tokenStore.withMatchingActiveSession(expectedSession ?: return null) {
    savePendingAttachmentInFlight(
        inFlight = inFlight,
        expectedAttemptId = expectedAttemptId,
        persisted = persisted,
        attachments = attachments
    )
}
