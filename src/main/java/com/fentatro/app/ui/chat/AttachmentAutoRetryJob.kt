/*
 * Reschedules one failed attachment transfer: it sleeps for a backoff derived from the attempt
 * number and the error's retry-after hint, waits for any running upload to finish, then re-queues
 * the transfer if it still exists and still needs it.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ChatViewModel.attachmentAutoRetryJob(
                scope: CoroutineScope,
                attempt: Int,
                error: Throwable,
                transferId: String,
            ) {
                delay(
                    chatQueueRetryDelayMillis(
                        attempt = attempt,
                        retryAfterMillis = error.chatQueueRetryAfterMillis(),
                    ),
                )
                // Wait until no other attachment upload is running.
                while (scope.isActive && (attachmentJob?.isActive == true || _state.value.uploading)) {
                    delay(500L)
                }
                // Cancellation during either wait ends the job without touching the transfer.
                if (!scope.isActive) return
                val transfer = _state.value.attachmentTransfers.firstOrNull { it.id == transferId } ?: return
                // A transfer the user stopped, or one that already reached Ready, is left as is.
                if (transfer.userStopped || transfer.stage == ChatAttachmentTransferStage.Ready) return
                updateAttachmentTransfer(transferId) {
                    it.copy(
                        stage = ChatAttachmentTransferStage.Waiting,
                        errorMessage = null,
                    )
                }
                retryAttachment(transferId)
            }
