/*
 * Wraps one call to the view model that restores a persisted attachment draft after a rejected
 * send, passing the in-flight draft and request session and returning the view model's Boolean.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatAttachmentDraft

private class RestoreRejectedAttachment(
    private val viewModel: ChatViewModel,
    private val inFlightAttachmentDraft: PendingChatAttachmentDraft,
    private val requestSession: AuthSessionSnapshot,
) {
    suspend operator fun invoke(): Boolean {
        return viewModel.restorePersistedAttachmentAfterRejectedSend(
            inFlightAttachmentDraft,
            requestSession,
        )
    }
}
