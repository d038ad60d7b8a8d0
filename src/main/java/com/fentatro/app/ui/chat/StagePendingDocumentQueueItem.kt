/*
 * Stages one pending document for the queue. It checks that the preparation is still current,
 * keeps or takes read permission on the source URI, and reads the name and size through a
 * cancellable provider read. With permission held it stages the source URI itself; otherwise it
 * copies the content to the planned local cache URI. A watchdog and an optional
 * staging-cancellation hook can cancel the read, and the finally block undoes both and drops the
 * active-read entry.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import com.fentatro.app.util.FileSizeLimitExceededException
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


/** A document provider that blocks longer than this is cancelled, the same bound the batch stage uses. */
private const val ProviderBlockingTimeoutMillis = 30_000L

internal class StagePendingDocumentQueueItem(
    private val preliminaryByTransferId: Map<String, PendingLocalChatDocumentDraft>,
    private val model: ChatViewModel,
) {
    suspend operator fun invoke(
        preparation: PendingDocumentQueuePreparation,
    ): StagedPendingDocumentQueueItem {
        // Every preparation must have a preliminary draft under its transfer ID; a missing one
        // throws IllegalStateException.
        val preliminary = checkNotNull(preliminaryByTransferId[preparation.transferId])
        if (!preparationIsCurrent(preparation)) throw IOException("Подготовка файла отменена")
        val alreadyRetained = hasRetainedChatDocumentReadPermission(
            context = model.context,
            rawUri = preparation.sourceUri.toString(),
        )
        // A permission is only requested when none is held; if both are false, the content must be
        // copied to the cache below.
        val retained = alreadyRetained || retainChatDocumentReadPermission(
            model.context,
            preparation.sourceUri,
        )
        if (!preparationIsCurrent(preparation)) {
            // Only give back a permission that was taken for this preparation.
            if (retained && !alreadyRetained) {
                model.releaseChatDocumentReadPermissionUnlessRetained(
                    preparation.sourceUri.toString(),
                )
            }
            throw IOException("Подготовка файла отменена")
        }
        val read = ActiveDocumentProviderRead()
        // Registered only when a staged local URI was planned, so that cancellation for that URI
        // also cancels this read; the handle is kept for unregistering.
        val cancellationHandle = preliminary.stagedLocalUri?.let { stagedUri ->
            registerPendingDocumentStagingCancellation(stagedUri) { read.cancel() }
        }
        // Runs in the persistence scope rather than this call, so finally must cancel it
        // explicitly.
        val providerWatchdog = model.documentQueuePersistenceScope.launch {
            delay(ProviderBlockingTimeoutMillis)
            read.cancel()
        }
        // Finally removes this entry only while it still maps to this read, leaving any newer read
        // for the same transfer in place.
        model.activeDocumentProviderReads[preparation.transferId] = read
        try {
            if (!preparationIsCurrent(preparation)) throw IOException("Подготовка файла отменена")
            val name = model.fileName(preparation.sourceUri, read.cancellationSignal)
                ?: preparation.defaultName
            // An unknown (null) size passes; only a known size above 26 214 400 bytes throws.
            model.fileSize(preparation.sourceUri, read.cancellationSignal)
                // 25 MiB
                ?.takeIf { it > 26_214_400L }
                ?.let { throw FileSizeLimitExceededException() }
            // With permission held, nothing is copied and the source URI is staged directly.
            return if (retained) {
                StagedPendingDocumentQueueItem(
                    name,
                    null,
                    preparation.sourceUri.toString(),
                )
            } else {
                // Checked again before opening the source for copying, because the name and size
                // queries may have blocked.
                if (!preparationIsCurrent(preparation)) throw IOException("Подготовка файла отменена")
                val stagedUri = checkNotNull(preliminary.stagedLocalUri)
                if (!isDurableCachedChatDocument(model.context, stagedUri)) {
                    val input = model.openDocumentProviderInput(
                        sourceUri = preparation.sourceUri,
                        signal = read.cancellationSignal,
                    )
                    // The copy is abandoned if installOrClose returns false or the preparation
                    // went stale while the stream was opening.
                    if (!read.installOrClose(input) ||
                        !preparationIsCurrent(preparation)
                    ) throw IOException("Подготовка файла отменена")
                    input.use { stream ->
                        cacheChatDocumentInputAtUri(
                            context = model.context,
                            plannedUri = stagedUri,
                            input = stream,
                        )
                    }
                }
                StagedPendingDocumentQueueItem(
                    name,
                    null,
                    stagedUri,
                    stagedUri,
                )
            }
        } finally {
            providerWatchdog.cancel()
            model.activeDocumentProviderReads.remove(preparation.transferId, read)
            if (cancellationHandle != null) {
                unregisterPendingDocumentStagingCancellation(
                    checkNotNull(preliminary.stagedLocalUri),
                    cancellationHandle,
                )
            }
            // The read is cancelled on every exit, including success.
            read.cancel()
        }
    }

    // Still the same queue generation and route, not being removed, and the transfer is still listed.
    private fun preparationIsCurrent(preparation: PendingDocumentQueuePreparation): Boolean =
        preparation.generation == model.documentQueuePreparationGeneration &&
            model.pendingAttachmentRoute() == preparation.route &&
            preparation.transferId !in model.removingAttachmentTransferIds &&
            model._state.value.attachmentTransfers.any { it.id == preparation.transferId }
}
