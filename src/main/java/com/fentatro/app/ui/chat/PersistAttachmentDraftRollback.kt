/*
 * Rolls back a saved attachment draft through the store, passing the drafts that save replaced,
 * and returns the store's Boolean result.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatAttachmentDraft
import com.fentatro.app.data.chat.PendingChatAttachmentSaveResult

internal suspend fun ChatViewModel.rollbackAttachmentDraft(
    draft: PendingChatAttachmentDraft,
    stored: PendingChatAttachmentSaveResult,
): Boolean {
    return pendingChatAttachmentStore.rollbackIfMatches(draft, stored.replacedDrafts)
}
