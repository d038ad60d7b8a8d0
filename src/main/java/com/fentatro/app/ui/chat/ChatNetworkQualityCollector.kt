/*
 * Applies each network-quality update to ChatViewModel state and restarts interrupted work when
 * the connection comes back. The previous networkAvailable value is read before the state is
 * overwritten, so recovery runs only when the network goes from unavailable to available, not on
 * every update that has internet. Recovery runs in a fixed order: requeue or retry each retryable
 * transfer, start the document queue, retry the single retryable attachment, recover an
 * interrupted reply, then resume pending generations.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.network.NetworkConnectionQuality
import kotlinx.coroutines.flow.FlowCollector

internal class ChatNetworkQualityCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<NetworkConnectionQuality> {
    override suspend fun emit(quality: NetworkConnectionQuality) {
        // This value must be taken before the copy below, because the check that follows compares
        // it with the new value.
        val wasAvailable = viewModel._state.value.networkAvailable
        if (!quality.hasInternet) {
            // Losing internet clears every missing-since timestamp, so this tracking starts over
            // after reconnecting.
            viewModel.attachmentProcessingMissingSinceNanos.clear()
        }
        viewModel._state.value = viewModel._state.value.copy(
            networkQuality = quality,
            networkAvailable = quality.hasInternet,
            error = when {
                // The first branch wins. For example, with wasAvailable false, hasInternet true
                // and retryAvailable true, the first literal replaces the error even when the
                // error equals the second literal. Otherwise, if the error equals the second
                // literal, it is cleared once internet is present.
                quality.hasInternet && !wasAvailable && viewModel._state.value.retryAvailable ->
                    "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e. \u041c\u043e\u0436\u043d\u043e \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0443."
                quality.hasInternet && viewModel._state.value.error ==
                    "\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f. \u0427\u0435\u0440\u043d\u043e\u0432\u0438\u043a \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d \u2014 \u043e\u0442\u043f\u0440\u0430\u0432\u044c\u0442\u0435 \u0435\u0433\u043e \u043f\u043e\u0441\u043b\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0441\u0435\u0442\u0438." -> null
                else -> viewModel._state.value.error
            },
        )
        if (quality.hasInternet && !wasAvailable) {
            // Any scheduled auto-retry job for a transfer is cancelled and removed first, so it
            // cannot also run after this manual restart.
            retryableAttachmentTransferIds(viewModel._state.value.attachmentTransfers).forEach { transferId ->
                viewModel.attachmentAutoRetryJobs.remove(transferId)?.cancel()
                // A transfer with no request entry gives null, which goes to the else branch with
                // any other request kind.
                when (viewModel.attachmentTransferRequests[transferId]) {
                    is RetryableAttachmentRequest.Document,
                    is RetryableAttachmentRequest.RemoteProcessing,
                    -> {
                        // Document and remote-processing transfers go back into the sequential queue.
                        viewModel.updateAttachmentTransfer(transferId) { transfer ->
                            transfer.copy(
                                stage = ChatAttachmentTransferStage.Waiting,
                                errorMessage = null,
                                retryAvailable = false,
                            )
                        }
                        // The membership check keeps a transfer from being queued twice.
                        if (transferId !in viewModel.queuedDocumentAttachments) {
                            viewModel.queuedDocumentAttachments.addLast(transferId)
                        }
                    }
                    else -> viewModel.retryAttachment(transferId)
                }
            }
            // Starting the queue is called only once, after every transfer has been requeued.
            viewModel.attachNextQueuedDocument()
            if (
                viewModel._state.value.attachmentRetryAvailable &&
                !viewModel._state.value.uploading &&
                viewModel.retryableAttachment != null
            ) {
                // Runs only when no upload is in progress and a retryable attachment is present.
                viewModel.retryAttachment()
            }
            viewModel.recoverInterruptedReplyIfNeeded()
            viewModel.resumePendingGenerations()
        }
    }
}
