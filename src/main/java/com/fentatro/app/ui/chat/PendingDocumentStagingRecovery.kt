/*
 * Waits for one transfer's staged document read to settle and then decides what happens to that
 * transfer. The first wait lasts up to 600,000 ms. If the staging is still active after it, the
 * transfer is marked as a non-retryable error, the staging is cancelled, and the code waits again.
 * The session and chat generation are checked before anything changes. All state updates run under
 * the shared recovery mutex, and recoverTransfer either requeues the transfer or fails it.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun recoverPendingDocumentStaging(
    stagingUri: String,
    model: ChatViewModel,
    expectedSession: AuthSessionSnapshot,
    expectedGeneration: Long,
    recoveryMutex: Mutex,
    transferId: String,
    accountHashes: Set<String>,
    resumePendingWork: Boolean,
) {
    // This is true only when the wait reports that the staging did not finish and the URI is still
    // listed as active. A staging that finishes within the wait needs no interruption.
    val shouldInterrupt = !awaitPendingDocumentStaging(listOf(stagingUri), 600_000L) &&
        activePendingDocumentStaging(listOf(stagingUri)).isNotEmpty()
    // Returns without touching state if the signed-in session changed or the chat context moved on
    // during the wait.
    if (!model.isExpectedSessionActive(expectedSession) ||
        model.chatContextGeneration != expectedGeneration
    ) {
        return
    }
    if (shouldInterrupt) {
        recoveryMutex.withLock {
            // This re-checks inside the lock, because the staging may have finished while this
            // coroutine waited for the mutex.
            if (activePendingDocumentStaging(listOf(stagingUri)).isNotEmpty()) {
                model.updateAttachmentTransfer(transferId) { transfer ->
                    transfer.copy(
                        stage = ChatAttachmentTransferStage.Error,
                        errorMessage = "Файловый провайдер не завершил чтение. Останавливаю сохранение.",
                        retryAvailable = false,
                    )
                }
                model._state.update {
                    it.copy(
                        error = "Один из файлов сохраняется слишком долго",
                    )
                }
            }
        }
        // The cancel runs even when the re-check under the lock found nothing active.
        cancelPendingDocumentStaging(stagingUri)
        // If the cancelled staging is still running after the short wait, wait for it without a custom timeout.
        if (!awaitPendingDocumentStaging(listOf(stagingUri), 30_000L) &&
            activePendingDocumentStaging(listOf(stagingUri)).isNotEmpty()
        ) {
            // This wait has no timeout, so recovery never proceeds while the cancelled read is
            // still running.
            awaitPendingDocumentStaging(listOf(stagingUri))
        }
    }
    // The session and generation are checked again, because the waits above can last minutes.
    if (!model.isExpectedSessionActive(expectedSession) ||
        model.chatContextGeneration != expectedGeneration
    ) {
        return
    }
    // The lock keeps this from interleaving with other recoveries that share the same mutex.
    recoveryMutex.withLock {
        recoverTransfer(
            model,
            expectedSession,
            expectedGeneration,
            accountHashes,
            resumePendingWork,
            transferId,
        )
    }
}

/**
 * After the staging settled, a transfer whose draft is stored for the account and route goes back
 * into the queue (when pending work resumes); one without a stored draft is failed with a retry.
 */
private suspend fun recoverTransfer(
    model: ChatViewModel,
    expectedSession: AuthSessionSnapshot,
    expectedGeneration: Long,
    accountHashes: Set<String>,
    resumePendingWork: Boolean,
    transferId: String,
) {
    if (!model.isExpectedSessionActive(expectedSession) || model.chatContextGeneration != expectedGeneration) return
    // Returns if the transfer was already removed from state.
    val transfer = model._state.value.attachmentTransfers.firstOrNull { it.id == transferId } ?: return
    if (transfer.userStopped || transfer.stage == ChatAttachmentTransferStage.Ready) return
    val route = model.pendingAttachmentRoute()
    // A draft matches only when all three agree: an accepted account hash, the current route and
    // the same filename.
    val stored = model.pendingLocalChatDocumentStore.all().any { draft ->
        draft.accountHash in accountHashes && draft.route == route && draft.filename == transfer.filename
    }
    when {
        // If a draft is stored but resumePendingWork is false, neither branch matches and the
        // transfer is left unchanged.
        stored && resumePendingWork -> model.retryAttachment(transferId)
        !stored -> model.updateAttachmentTransfer(transferId) {
            it.copy(
                stage = ChatAttachmentTransferStage.Error,
                errorMessage = "Не удалось сохранить файл для очереди",
                retryAvailable = true,
            )
        }
    }
}
