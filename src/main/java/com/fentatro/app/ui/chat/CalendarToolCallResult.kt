/*
 * Enables calendar integration, then answers a tool call by reading or creating calendar data,
 * chosen by the tool's name.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.ChatStreamChunk

internal suspend fun calendarToolCallResult(model: ChatViewModel, chunk: ChatStreamChunk.ToolCall): Map<String, Any?> {
    model.calendarRepository.enableIntegration()
    return if (model.isCalendarReadTool(chunk.name)) {
        model.readCalendarToolResult(chunk.args)
    } else {
        model.createCalendarToolResult(chunk.args)
    }
}
