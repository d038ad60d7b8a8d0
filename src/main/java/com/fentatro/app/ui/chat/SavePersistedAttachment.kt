/*
 * Saves a replacement attachment draft to the store with a condition that the view model's
 * persisted draft still equals the expected one. It returns the store's nullable result.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatAttachmentDraft
import com.fentatro.app.data.chat.PendingChatAttachmentSaveResult

internal fun savePersistedAttachment(
    model: ChatViewModel,
    replacement: PendingChatAttachmentDraft,
    expectedDraft: PendingChatAttachmentDraft,
): PendingChatAttachmentSaveResult? =
    model.pendingChatAttachmentStore.save(replacement) {
        model.persistedAttachmentDraft == expectedDraft
    }
