/*
 * Replays a stored retryable send by checking the session, clearing the resume jobs, restoring
 * composer state and then resending through sendInternal. The finally block clears
 * retryLastSendJob on every exit, including the early returns.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.update

internal suspend fun ChatViewModel.retryLastSendBody(retry: ChatViewModel.RetryableSend) {
    try {
            retry.expectedSession?.let { expectedSession ->
                if (!isExpectedSessionActive(expectedSession)) {
                    // Clearing retryableSend means the previous account's send can't be replayed
                    // later, and retryAvailable false hides the retry option.
                    retryableSend = null
                    _state.value = _state.value.copy(
                        error = "Повтор недоступен после смены аккаунта",
                        retryAvailable = false,
                    )
                    return
                }
            }
            // Both resume jobs are cancelled and awaited first, so neither runs alongside this
            // resend.
            pendingResumeJob?.cancelAndJoin()
            pendingResumeAttemptJob?.cancelAndJoin()
            privateModeTransitionJob?.takeIf { it.isActive }?.let {
                // While a private-mode transition is active, the retry is dropped and any pending
                // resume is rescheduled without delay.
                pendingResume?.let { schedulePendingResume(afterDelay = false) }
                return
            }
            val current = _state.value
            _state.value = current
                .withComposerAttachments(retry.attachments)
                .copy(
                    webSearchEnabled = if (shouldRestoreComposerWebSearchOnRetry(retry.voiceConversationAutoWeb)) {
                        retry.webEnabled
                    } else {
                        current.webSearchEnabled
                    },
                    webSearchStatus = WebSearchUiStatus.Idle,
                    detailedAnswerEnabled = retry.detailedEnabled,
                    urlAttachment = retry.urlAttachment,
                )
            val replacement = RetryReplacementSource(
                userMessageId = retry.userMessageId,
                assistantMessageId = retry.assistantMessageId,
            ).takeIf { it.messageIds.isNotEmpty() }
            val sent = sendInternal(
                prompt = retry.promptText,
                displayOverride = retry.displayOverride,
                webEnabled = retry.webEnabled,
                detailedEnabled = retry.detailedEnabled,
                voiceConversationAutoWeb = retry.voiceConversationAutoWeb,
                replacementSourceMessageIds = replacement,
            )
            if (sent) {
                _state.update { it.copy(error = null, retryAvailable = false) }
            } else {
                // A failed resend keeps the retry for later and, when the network is available,
                // reschedules any pending resume without delay.
                retryableSend = retry
                if (pendingResume != null && _state.value.networkAvailable) {
                    schedulePendingResume(afterDelay = false)
                }
            }
        } finally {
            retryLastSendJob = null
        }
}
