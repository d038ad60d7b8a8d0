/*
 * Finds the stored pending document draft that best fits a queued attachment. A candidate must
 * belong to one of the queued owner hashes, use the same route, and either list the URI among its
 * documents or carry the requested queue order.
 */
package com.fentatro.app.ui.chat

import android.net.Uri
import com.fentatro.app.data.chat.PendingChatAttachmentRoute
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import com.fentatro.app.data.chat.documentUris

private suspend fun findQueuedDraft(
    model: ChatViewModel,
    queuedOwnerHashes: Set<String>,
    attachmentRoute: PendingChatAttachmentRoute,
    uri: Uri,
    requestedQueueOrder: Long,
    selectionOwnerHash: String,
    activeOwnerAccountHash: String
): PendingLocalChatDocumentDraft? {
    // A requested order of zero or less never matches, so only the URI can select a draft then.
    // Ties rank URI matches first, then the selection owner, then the active owner, then the
    // newest save.
    return model.pendingLocalChatDocumentStore.all()
        .filter { draft ->
            draft.accountHash in queuedOwnerHashes &&
                draft.route == attachmentRoute &&
                (
                    uri.toString() in draft.documentUris() ||
                        requestedQueueOrder > 0 && draft.queueOrder == requestedQueueOrder
                )
        }
        .sortedWith(
            compareByDescending<PendingLocalChatDocumentDraft> { uri.toString() in it.documentUris() }
                .thenByDescending { it.accountHash == selectionOwnerHash }
                .thenByDescending { it.accountHash == activeOwnerAccountHash }
                .thenByDescending { it.savedAtMillis }
        )
        .firstOrNull()
}
