/*
 * Polls a server media-generation job until it resolves, the auth session changes, or a one-day
 * deadline passes. Each round refreshes foreground protection, waits, then fetches the job with a
 * 15-second timeout and maps its status through generationPollState. Success or failure goes to
 * applyGeneratedMedia or failGeneration, and the Boolean they return picks the cleanup path in
 * finish. Failed fetches track how long 404s have lasted and back off using any retry-after hint.
 */
package com.fentatro.app.ui.chat

import android.util.Log
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.domain.models.GeneratedMediaType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun ChatViewModel.pollGeneration(
    scope: CoroutineScope,
    startedAtMillis: Long?,
    jobId: String,
    mediaType: GeneratedMediaType,
    privateSession: Boolean,
    expectedSession: AuthSessionSnapshot,
    messageId: String,
    prompt: String
) {
    // The start time comes from the caller, then from stored state, then from now, so a restarted
    // poller keeps the original deadline; the deadline below clamps startedAt so adding a day
    // cannot overflow Long.
    val startedAt = startedAtMillis
        ?: withContext(Dispatchers.IO) { durableStartedAt(jobId) }
        ?: System.currentTimeMillis()
    // Polling gives up one day after the job was started.
    val deadline = startedAt.coerceAtMost(Long.MAX_VALUE - 24L * 60L * 60_000L) +
        24L * 60L * 60_000L
    var attempt = 0
    // 3.5 seconds is both the normal interval and the floor for backoff delays.
    var delayMillis = 3_500L
    // Marks when the current unbroken run of 404 responses began; any other outcome clears it.
    var notFoundSince: Long? = null
    // A true result runs cleanupGeneration; a false one runs stopUncommittedGeneration for this
    // message.
    suspend fun finish(ok: Boolean) {
        if (ok) {
            cleanupGeneration(jobId)
        } else {
            stopUncommittedGeneration(jobId, messageId)
        }
    }
    while (scope.isActive && System.currentTimeMillis() < deadline) {
        // Reacquired every round, before the wait.
        acquireGenerationForegroundProtection(jobId, mediaType, privateSession)
        val remaining = (deadline - System.currentTimeMillis()).coerceAtLeast(0L)
        if (remaining == 0L) break
        delay(minOf(delayMillis, remaining))
        // Checked again after the delay, because the wait may end at the deadline; breaking here
        // leads to the timeout failure.
        if (System.currentTimeMillis() >= deadline) break
        // A changed session drops this poller and its progress without calling finish or marking
        // the message failed.
        if (!isExpectedSessionActive(expectedSession)) {
            generationPollers.remove(jobId)
            clearMediaGenerationProgress(messageId)
            return
        }
        var pollError: Exception? = null
        val job = try {
            // A timeout yields null with no pollError, which is then handled as a non-404 failure
            // and backed off.
            withTimeoutOrNull(15_000L) {
                job(jobId, expectedSession)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            pollError = error
            null
        }
        if (job != null) {
            // Blank values count as absent; errorMessage takes precedence over error.
            val resultUrl = job.result?.url?.trim()?.takeIf { it.isNotEmpty() }
            val errorText = job.errorMessage?.trim()?.takeIf { it.isNotEmpty() }
                ?: job.error?.trim()?.takeIf { it.isNotEmpty() }
            when (
                generationPollState(
                    rawStatus = job.status,
                    hasResultUrl = resultUrl != null,
                    hasError = errorText != null
                )
            ) {
                GenerationPollState.Succeeded -> if (!resultUrl.isNullOrBlank()) {
                    finish(
                        applyGeneratedMedia(
                            messageId,
                            terminalGenerationMediaType(mediaType, job.kind),
                            resultUrl,
                            job.prompt ?: prompt,
                            expectedSession
                        )
                    )
                    return
                } else {
                    finish(
                        failGeneration(
                            messageId,
                            job.errorMessage ?: job.error,
                            expectedSession
                        )
                    )
                    return
                }
                GenerationPollState.Failed -> {
                    finish(failGeneration(messageId, errorText, expectedSession))
                    return
                }
                // A pending job resets all failure and backoff state.
                GenerationPollState.Pending -> {
                    updateServerMediaGenerationProgress(
                        messageId,
                        job.status,
                        job.progressPercent,
                        MediaGenerationServerStage.Checking
                    )
                    notFoundSince = null
                    attempt = 0
                    delayMillis = 3_500L
                }
                GenerationPollState.Invalid -> {
                    finish(
                        failGeneration(
                            messageId,
                            "Сервер вернул неизвестный статус генерации. Попробуй ещё раз.",
                            expectedSession
                        )
                    )
                    return
                }
            }
            // Skips the failure handling below.
            continue
        }
        val failureStatusCode = pollError?.chatQueueHttpStatusCode()
        val failureTime = System.currentTimeMillis()
        // Example: a first 404 at t=1000 sets 1000; another 404 at t=8000 gives 7000 elapsed; a
        // timeout or other status in between resets it.
        notFoundSince = if (failureStatusCode == 404) {
            notFoundSince ?: failureTime
        } else {
            null
        }
        val notFoundFailureMillis = notFoundSince
            ?.let { failureTime - it }
            ?.coerceAtLeast(0L)
            ?: 0L
        if (
            isTerminalGenerationPollHttpFailure(
                httpStatusCode = failureStatusCode,
                notFoundElapsedMillis = notFoundFailureMillis
            )
        ) {
            finish(
                failGeneration(
                    messageId,
                    "Не удалось продолжить генерацию на сервере. Попробуй запустить её ещё раз.",
                    expectedSession
                )
            )
            return
        }
        // Only failures without an HTTP status that are also not transport failures are logged.
        if (pollError != null && failureStatusCode == null && !pollError.hasChatQueueTransportFailure()) {
            Log.w("ChatViewModel", "Temporary generation poll response failure", pollError)
        }
        attempt = (attempt + 1).coerceAtMost(Int.MAX_VALUE)
        val retryAfterMillis = pollError?.chatQueueRetryAfterMillis()
        // attempt - 1 makes the first failure use index 0; whatever the computed delay, it never
        // drops below 3.5 seconds.
        delayMillis = maxOf(
            3_500L,
            chatQueueRetryDelayMillis(attempt - 1, retryAfterMillis)
        )
        updateServerMediaGenerationProgress(
            messageId,
            "checking",
            null,
            MediaGenerationServerStage.Checking
        )
    }
    // Reached once the deadline passes or the scope is no longer active.
    finish(
        failGeneration(
            messageId,
            "Генерация заняла слишком много времени. Попробуйте ещё раз.",
            expectedSession
        )
    )
}
