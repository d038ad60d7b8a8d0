package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.ChatStreamChunk

internal suspend fun healthToolCallResult(
    requestIsActive: () -> Boolean,
    model: ChatViewModel,
    chunk: ChatStreamChunk.ToolCall,
): Map<String, Any?>? {
    // Null tells the caller to post nothing.
    if (!requestIsActive()) return null
    // Health data is never shared while private mode is on.
    if (model._state.value.privateModeEnabled) {
        // A denial is still returned as a result, so it gets posted like data.
        return mapOf("denied" to true, "reason" to "strict_mode")
    }
    return model.healthToolHandler.handle(chunk.name, chunk.args)
}
