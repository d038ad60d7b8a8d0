package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Commits one staged item of a batch under the batch's commit mutex: the staged draft replaces the
 * preliminary one and the document joins the composer, or the preparation is failed. The item
 * always leaves the unfinished set.
 */
internal class CommitPendingDocumentQueueItem(
    private val preliminaryByTransferId: Map<String, PendingLocalChatDocumentDraft>,
    private val commitMutex: Mutex,
    private val finishStaging: (PendingDocumentQueuePreparation) -> Unit,
    private val model: ChatViewModel,
    private val accountHash: String,
    private val expectedSession: AuthSessionSnapshot,
) {
    suspend operator fun invoke(
        preparation: PendingDocumentQueuePreparation,
        staged: Result<StagedPendingDocumentQueueItem>,
    ) {
        try {
            commitMutex.withLock {
                val preliminary = checkNotNull(preliminaryByTransferId[preparation.transferId])
                model.stagePendingDocument(staged, accountHash, preparation, expectedSession, preliminary)
                    .onSuccess { (_, stored) ->
                        coroutineScope {
                            commitStagedDocument(model, preparation, stored, staged.getOrNull(), accountHash, expectedSession)
                        }
                    }
                    .onFailure { error -> model.failPendingDocumentQueuePreparation(preparation, error) }
            }
        } finally {
            finishStaging(preparation)
        }
    }
}
