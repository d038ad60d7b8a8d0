/*
 * Bundles whether a failure is recoverable, a retry delay in milliseconds and a user-facing
 * message.
 */
package com.fentatro.app.ui.chat

data class VoiceRecognitionErrorPolicy(
    val recoverable: Boolean,
    val retryDelayMillis: Long,
    val userMessage: String,
)
