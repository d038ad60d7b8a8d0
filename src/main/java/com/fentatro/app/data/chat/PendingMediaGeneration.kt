/*
 * Describes one media generation job tied to a chat message, with its start time, account hash and
 * cancellation flag.
 */
package com.fentatro.app.data.chat

internal data class PendingMediaGeneration(
    val jobId: String,
    val messageId: String,
    val mediaType: String,
    val startedAtMillis: Long,
    val privateSession: Boolean = false,
    val accountHash: String = "",
    val cancelled: Boolean = false,
)
