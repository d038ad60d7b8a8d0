/*
 * Saves an open-loop stream chunk through openLoopRepository, tagged with the current session and
 * assistant message ids, and returns the repository's Long? result.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.ChatStreamChunk

internal suspend fun ChatViewModel.addOpenLoopFromChunk(
    chunk: ChatStreamChunk,
    currentSession: String,
    assistantId: String,
): Long? {
    // Callers must pass an OpenLoop chunk; any other subtype makes this cast throw
    // ClassCastException.
    val openLoop = chunk as ChatStreamChunk.OpenLoop
    return openLoopRepository.add(
        text = openLoop.text,
        category = openLoop.category,
        sessionId = currentSession,
        messageId = assistantId,
    )
}
