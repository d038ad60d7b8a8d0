/*
 * Retries an interrupted assistant reply until pendingResume is cleared, its attempt or time
 * budget runs out, or it carries a terminalFailureMessage. Each pass rereads pendingResume, so
 * clearing it elsewhere ends the loop without any failure handling. On expiry the loop releases
 * the background lease, stops the matching active stream and drops feature placeholders that
 * received no content. After the loop it cleans the recovery checkpoint, sets the error and retry
 * state, fails the response progress, posts a background failure notification and attaches the
 * next queued document.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.features.chatFeatureKindFromStorage
import com.fentatro.app.push.ChatBackgroundNotificationOutcome
import kotlinx.coroutines.delay
import kotlin.math.max

internal suspend fun ChatViewModel.runPendingResumeLoop(immediate: Boolean) {
    var expired: ChatViewModel.PendingResume? = null
    var attemptNow = immediate
    while (true) {
        val current = pendingResume ?: break
        // Clamped to zero so a clock moved backwards cannot produce a negative elapsed time.
        val elapsed = (System.currentTimeMillis() - current.sinceMs).coerceAtLeast(0)
        // Private sessions stop after RESUME_DELAYS_MS.size attempts or 10 minutes; other sessions
        // ignore the attempt count and keep trying for 24 hours.
        val exhausted = if (current.privateSession) {
            current.attempts >= ChatViewModel.RESUME_DELAYS_MS.size || elapsed >= 10 * 60 * 1_000L
        } else {
            elapsed >= 24 * 60 * 60 * 1_000L
        }
        if (exhausted || current.terminalFailureMessage != null) {
            pendingResume = null
            backgroundExecutionLease.release()
            val active = streamingCoordinator.active
            // Only the stream that belongs to this reply is cancelled; an unrelated active stream
            // is left running.
            if (active?.messageId == current.assistantId) {
                streamingCoordinator.cancelJob()
                streamingCoordinator.clearActive()
            }
            // An assistant message that never received any content is dropped instead of kept as an empty bubble.
            val message = _state.value.messages.find { it.id == current.assistantId }
            val placeholderOnly = message != null &&
                chatFeatureKindFromStorage(current.chatFeatureKind) != null &&
                message.chatFeatureSafeText.isNullOrBlank() &&
                message.content.isBlank() &&
                message.imageUrl.isNullOrBlank() &&
                message.videoUrl.isNullOrBlank()
            if (placeholderOnly) {
                removeRecoveryCheckpointAndCleanupDocument(current.assistantId)
                deleteMessagesLocally(listOf(current.assistantId), current.expectedSession)
            }
            expired = current
            break
        }
        // When immediate is true, the first attempt runs without waiting; every later attempt
        // waits first.
        if (attemptNow) {
            attemptPendingResume()
            attemptNow = false
        } else {
            // Backoff follows the larger of the two counters and stays on the last delay once past
            // the table; with attempts 2, transportFailures 5 and four delays, index 3 is used.
            val delayIndex = max(current.attempts, current.transportFailures)
                .coerceAtMost(ChatViewModel.RESUME_DELAYS_MS.lastIndex)
            delay(ChatViewModel.RESUME_DELAYS_MS[delayIndex])
            attemptPendingResume()
        }
    }
    val expiredResume = expired ?: return
    val privateSession = expiredResume.privateSession
    if (privateSession) {
        expiredResume.privateImageCleanupKey?.let { key ->
            pendingPrivateImageCleanups[key]?.let(this::schedulePrivateImageCleanup)
        }
        removeRecoveryCheckpointAndCleanupDocument(expiredResume.assistantId)
        // Clearing retryableSend means a private session never offers the retry action below.
        retryableSend = null
    }
    if (!privateSession) {
        removeRecoveryCheckpointAndCleanupDocument(expiredResume.assistantId)
    }
    // Non-private sessions show the terminal failure message when there is one and offer retry
    // only while a retryable send remains.
    _state.value = _state.value.copy(
        sending = false,
        error = if (privateSession) {
            "Связь прервалась. Отправь сообщение ещё раз."
        } else {
            expiredResume.terminalFailureMessage
                ?: "Связь прервалась. Нажми «Повторить», чтобы отправить сообщение снова."
        },
        retryAvailable = !privateSession && retryableSend != null,
    )
    failResponseProgress(expiredResume.assistantId, _state.value.error, expiredResume.serverSessionId)
    notifyReplyIfBackground(expiredResume.serverSessionId, privateSession, expiredResume.assistantId, ChatBackgroundNotificationOutcome.Failure)
    attachNextQueuedDocument()
}
