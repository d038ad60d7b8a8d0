/*
 * Commits one staged document of a batch. It looks up the preliminary draft by transfer id,
 * serializes commits through a shared mutex on the main dispatcher, and calls finishStaging once
 * the commit attempt ends, whether it returns or throws.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun ChatViewModel.preparePendingDocumentQueueBatchStage(
    preliminaryByTransferId: Map<String, PendingLocalChatDocumentDraft>,
    commitMutex: Mutex,
    finishStaging: (PendingDocumentQueuePreparation) -> Unit,
    accountHash: String,
    expectedSession: AuthSessionSnapshot,
    preparation: PendingDocumentQueuePreparation,
    stagedResult: Any?
) {
    // If no draft exists for this transfer id, this throws IllegalArgumentException before the
    // try, so finishStaging is not called.
    val draft = requireNotNull(preliminaryByTransferId[preparation.transferId])
    try {
        commitMutex.withLock {
            withContext(Dispatchers.Main.immediate) {
                commitStagedDocument(
                    model = this@preparePendingDocumentQueueBatchStage,
                    preparation = preparation,
                    draft = draft,
                    stagedResult = stagedResult,
                    accountHash = accountHash,
                    expectedSession = expectedSession
                )
            }
        }
    } finally {
        finishStaging(preparation)
    }
}
