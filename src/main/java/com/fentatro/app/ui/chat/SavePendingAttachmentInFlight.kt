package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatAttachmentDraft
import com.fentatro.app.data.chat.PendingChatAttachmentSaveResult

/**
 * Returns whatever the store reports; the guard below is handed to the store alongside the draft.
 */
internal suspend fun ChatViewModel.savePendingAttachmentInFlight(
    inFlight: PendingChatAttachmentDraft?,
    expectedAttemptId: Long,
    persisted: PendingChatAttachmentDraft,
    attachments: List<ChatAttachment>
): PendingChatAttachmentSaveResult? {
    // The write only goes through while the attempt is still current and the composer holds the same attachments
    return pendingChatAttachmentStore.save(
        draft = inFlight ?: return null
    ) {
        // Both lists are compared by identityKey in order, so reordered, added or removed
        // attachments count as a change.
        isPendingAttachmentMutationCurrent(
            expectedAttemptId,
            attachmentAttemptId,
            persisted.route,
            pendingAttachmentRoute()
        ) && _state.value.composerAttachments().map { it.identityKey() } ==
            attachments.map { it.identityKey() }
    }
}
