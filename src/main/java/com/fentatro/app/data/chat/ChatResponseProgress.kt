/*
 * Immutable record of one chat response's progress: its stage and state, optional error text, and
 * start and last-update times in milliseconds.
 */
package com.fentatro.app.data.chat

data class ChatResponseProgress(
    val sessionId: String,
    val responseId: String,
    val accountHash: String,
    val stage: ChatResponseProgressStage,
    val state: ChatResponseProgressState,
    val isBackground: Boolean,
    val errorMessage: String? = null,
    val startedAtMs: Long,
    val updatedAtMs: Long,
)
