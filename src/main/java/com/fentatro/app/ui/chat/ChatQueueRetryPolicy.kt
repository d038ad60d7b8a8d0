/*
 * Sorts failed chat queue requests, generation polls and response recovery lookups into transient
 * or terminal failures, and computes the wait before a retry. A 404 on a poll or a recovery lookup
 * becomes terminal only after its grace period has passed. Delays either honour a capped
 * Retry-After value or double from a base delay up to a maximum.
 */
package com.fentatro.app.ui.chat

/**
 * A null status without a transport failure is not transient.
 */
fun isTransientChatQueueFailure(
    transportFailure: Boolean,
    httpStatusCode: Int? = null,
): Boolean = transportFailure ||
    httpStatusCode == 408 ||
    httpStatusCode == 425 ||
    httpStatusCode == 429 ||
    (httpStatusCode != null && httpStatusCode in 500..599)

/**
 * For example, 404 and 400 are terminal, while 429, 500 and null are not.
 */
fun isTerminalChatQueueHttpFailure(httpStatusCode: Int?): Boolean =
    httpStatusCode != null &&
        httpStatusCode in 400..499 &&
        !isTransientChatQueueFailure(transportFailure = false, httpStatusCode = httpStatusCode)

fun isTerminalGenerationPollHttpFailure(
    httpStatusCode: Int?,
    notFoundElapsedMillis: Long = 0L,
    notFoundGraceMillis: Long = DEFAULT_GENERATION_NOT_FOUND_GRACE_MILLIS,
): Boolean =
    if (httpStatusCode == 404) {
        // Negative values count as zero, so a zero grace makes the first 404 terminal.
        notFoundElapsedMillis.coerceAtLeast(0L) >= notFoundGraceMillis.coerceAtLeast(0L)
    } else {
        isTerminalChatQueueHttpFailure(httpStatusCode)
    }

fun isTerminalResponseRecoveryHttpFailure(
    httpStatusCode: Int?,
    notFoundElapsedMillis: Long = 0L,
    notFoundGraceMillis: Long = DEFAULT_RESPONSE_NOT_FOUND_GRACE_MILLIS,
): Boolean =
    if (httpStatusCode == 404) {
        notFoundElapsedMillis.coerceAtLeast(0L) >= notFoundGraceMillis.coerceAtLeast(0L)
    } else {
        isTerminalChatQueueHttpFailure(httpStatusCode)
    }

fun chatQueueRetryDelayMillis(
    attempt: Int,
    retryAfterMillis: Long? = null,
    baseDelayMillis: Long = DEFAULT_CHAT_QUEUE_RETRY_BASE_DELAY_MILLIS,
    maxDelayMillis: Long = DEFAULT_CHAT_QUEUE_RETRY_MAX_DELAY_MILLIS,
    retryAfterMaxDelayMillis: Long = DEFAULT_CHAT_QUEUE_RETRY_AFTER_MAX_DELAY_MILLIS,
): Long {
    val maxDelay = maxDelayMillis.coerceAtLeast(0L)
    // A non-negative Retry-After wins over backoff and is capped at 15 minutes by default. A
    // negative value falls back to backoff.
    if (retryAfterMillis != null && retryAfterMillis >= 0L) {
        return retryAfterMillis.coerceAtMost(retryAfterMaxDelayMillis.coerceAtLeast(0L))
    }

    // A base delay above the maximum starts at the maximum.
    val baseDelay = baseDelayMillis.coerceAtLeast(0L).coerceAtMost(maxDelay)
    // A negative attempt yields the base delay. With the defaults, attempts 0 to 4 give 2, 4, 8,
    // 16 and 30 seconds.
    val safeAttempt = attempt.coerceIn(0, 62)
    var delayMillis = baseDelay
    // Exponential backoff, capped at maxDelay and guarded against overflow when doubling.
    repeat(safeAttempt) {
        delayMillis = if (delayMillis >= maxDelay || delayMillis > Long.MAX_VALUE / 2L) {
            maxDelay
        } else {
            (delayMillis * 2L).coerceAtMost(maxDelay)
        }
    }
    return delayMillis
}

/**
 * Response lookup recovery counts only completed network probes.
 */
fun shouldConsumeChatResponseRecoveryAttempt(
    networkAvailable: Boolean,
    requestCompleted: Boolean = true,
): Boolean = networkAvailable && requestCompleted

const val DEFAULT_CHAT_QUEUE_RETRY_BASE_DELAY_MILLIS = 2_000L
const val DEFAULT_CHAT_QUEUE_RETRY_MAX_DELAY_MILLIS = 30_000L
const val DEFAULT_CHAT_QUEUE_RETRY_AFTER_MAX_DELAY_MILLIS = 15L * 60L * 1_000L
const val DEFAULT_GENERATION_NOT_FOUND_GRACE_MILLIS = 10L * 60L * 1_000L
const val DEFAULT_RESPONSE_NOT_FOUND_GRACE_MILLIS = 10L * 60L * 1_000L
