/*
 * Sends a health tool call's result for a chat session. The request's liveness is checked before
 * and after building the result. The result is built only within the matching active session and
 * posted with retries. Delivery is recorded only if the session and request are still live.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.ChatStreamChunk
import com.fentatro.app.data.auth.AuthSessionSnapshot

internal suspend fun deliverHealthToolCall(
    requestIsActive: () -> Boolean,
    model: ChatViewModel,
    expectedSession: AuthSessionSnapshot,
    chunk: ChatStreamChunk.ToolCall,
    sessionId: String,
) {
    if (!requestIsActive()) return

    // A null result ends delivery without posting anything.
    val result = model.tokenStore.withMatchingActiveSession(expectedSession) {
        healthToolCallResult(requestIsActive, model, chunk)
    } ?: return

    if (!requestIsActive()) return

    val delivered = model.postToolResultWithRetry(
        chunkId = chunk.id,
        sid = sessionId,
        result = result,
        expectedSession = expectedSession,
        requestIsActive = requestIsActive,
    )
    // A result without a Boolean denied flag gets the sent summary.
    val denied = result["denied"] as? Boolean
    if (model.isExpectedSessionActive(expectedSession) && requestIsActive()) {
        model.completeToolResultDelivery(
            chunkId = chunk.id,
            toolName = chunk.name,
            summary = if (denied == true) "Нет доступа к Health Connect" else "Данные Health Connect отправлены",
            delivered = delivered,
        )
    }
}
