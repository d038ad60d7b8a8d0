/*
 * Enables calendar integration, then computes the reminder tool result on the IO dispatcher, off
 * the caller's thread.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reminderToolCallResult(model: ChatViewModel, call: ChatViewModel.PendingCalendarToolCall): Map<String, Any?> {
    model.calendarRepository.enableIntegration()
    return withContext(Dispatchers.IO) { reminderToolCallInnerResult(model, call) }
}
