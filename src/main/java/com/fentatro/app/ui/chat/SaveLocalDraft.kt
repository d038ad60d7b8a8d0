/*
 * Persists a local document draft, replacing a queued draft when its URI or owner differs and
 * saving directly otherwise; both paths pass canCommit to the store.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import com.fentatro.app.data.chat.PendingLocalChatDocumentSaveResult

private suspend fun saveLocalDraft(
    queuedDraft: PendingLocalChatDocumentDraft?,
    localDocumentUri: String,
    localDraft: PendingLocalChatDocumentDraft,
    model: ChatViewModel,
    canCommit: () -> Boolean,
    stoppedByUser: () -> Boolean
): PendingLocalChatDocumentSaveResult? = when {
    // The merge keeps the current draft but takes the replacement's stop flag, and also its queue
    // order when positive. For example, replacement order 0 against current order 5 keeps 5.
    queuedDraft != null && (
        queuedDraft.localUri != localDocumentUri ||
            queuedDraft.accountHash != localDraft.accountHash
        ) -> model.pendingLocalChatDocumentStore.replaceIfMatches(
        queuedDraft,
        localDraft,
        { current, replacement ->
            current.copy(
                userStopped = replacement.userStopped,
                queueOrder = replacement.queueOrder.takeIf { it > 0L } ?: current.queueOrder
            )
        },
        canCommit
    )

    else -> model.pendingLocalChatDocumentStore.save(
        localDraft,
        { draft -> draft.copy(userStopped = stoppedByUser()) },
        canCommit
    )
}
