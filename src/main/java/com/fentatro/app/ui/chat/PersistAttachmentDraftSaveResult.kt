/*
 * Saves an attachment draft on the IO dispatcher, then keeps the result only if the attempt id,
 * route and attachment set still match what the caller expected. Otherwise it undoes the save and
 * returns null.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatAttachmentDraft
import com.fentatro.app.data.chat.PendingChatAttachmentRoute
import com.fentatro.app.data.chat.PendingChatAttachmentSaveResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.persistAttachmentDraftSaveResult(
    expectedAttemptId: Long,
    route: PendingChatAttachmentRoute,
    expectedSession: AuthSessionSnapshot,
    draft: PendingChatAttachmentDraft,
    equivalentAccountHashes: Set<String>,
    expectedCurrentAttachmentIdentityKeys: Set<String>,
    expectedFileIds: Set<String>
): PendingChatAttachmentSaveResult? {
    val result = withContext(Dispatchers.IO) {
        saveAttachmentDraft(
            expectedSession,
            draft,
            equivalentAccountHashes,
            expectedAttemptId,
            route,
            expectedCurrentAttachmentIdentityKeys,
            expectedFileIds
        )
    }
    // This is checked after the save returns, because the attempt id, route or attachment set may
    // have changed while the save was running.
    val stillCurrent = result != null &&
        isPendingAttachmentMutationCurrent(
            expectedAttemptId,
            attachmentAttemptId,
            route,
            pendingAttachmentRoute()
        ) && attachmentSetIsCurrent(
            expectedCurrentAttachmentIdentityKeys,
            expectedFileIds
        )
    if (stillCurrent) {
        return result
    }
    // A null save result has nothing to undo. A stale non-null result is rolled back on IO before
    // the function returns null.
    if (result != null) {
        withContext(Dispatchers.IO) {
            rollbackAttachmentDraft(
                draft,
                result
            )
        }
    }
    return null
}
