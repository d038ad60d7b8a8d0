/*
 * Returns the reminders handler's result for a pending call's chunk.
 */
package com.fentatro.app.ui.chat

internal suspend fun reminderToolCallInnerResult(model: ChatViewModel, call: ChatViewModel.PendingCalendarToolCall): Map<String, Any?> {
    return model.remindersToolHandler.handle(call.chunk)
}
