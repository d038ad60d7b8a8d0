/*
 * Runs one journaled batch of document preparations through stagePendingDocumentBatch, plugging in
 * a staging step and a commit step for each item. Staging uses StagePendingDocumentQueueItem,
 * which reads each document's name and size and copies its bytes into the cache when no read
 * permission is kept. Each staged result is then handed to CommitPendingDocumentQueueItem with the
 * shared commit mutex, finish callback, account hash and expected session.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private class StagePendingDocumentQueueBatch(
    private val journaledBatch: List<PendingDocumentQueuePreparation>,
    private val preliminaryByTransferId: Map<String, PendingLocalChatDocumentDraft>,
    private val commitMutex: Mutex,
    private val finishStaging: (PendingDocumentQueuePreparation) -> Unit,
    private val model: ChatViewModel,
    private val accountHash: String,
    private val expectedSession: AuthSessionSnapshot,
) {
    suspend operator fun CoroutineScope.invoke(): List<Result<StagedPendingDocumentQueueItem>> {
        // The 30 000 ms stalled-rescue bound equals the item stage's provider blocking timeout.
        return stagePendingDocumentBatch(
            items = journaledBatch,
            parallelism = PENDING_DOCUMENT_STAGING_PARALLELISM,
            stalledRescueMillis = 30_000L,
            onResult = { prep, staged ->
                CommitPendingDocumentQueueItem(
                    preliminaryByTransferId = preliminaryByTransferId,
                    commitMutex = commitMutex,
                    finishStaging = finishStaging,
                    model = model,
                    accountHash = accountHash,
                    expectedSession = expectedSession,
                )(prep, staged)
            },
            stage = { prep ->
                StagePendingDocumentQueueItem(
                    preliminaryByTransferId = preliminaryByTransferId,
                    model = model,
                )(prep)
            },
        )
    }
}
