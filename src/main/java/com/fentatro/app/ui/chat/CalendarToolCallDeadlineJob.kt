/*
 * Suspends until the call's execution deadline, then has the view model expire that call.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class CalendarToolCallDeadlineJob(
    private val call: ChatViewModel.PendingCalendarToolCall,
    private val model: ChatViewModel,
) {
    suspend operator fun CoroutineScope.invoke() {
        // A deadline already past clamps to zero, so expiry runs at once.
        delay((call.executionDeadlineAtMillis - System.currentTimeMillis()).coerceAtLeast(0L))
        model.expireCalendarToolCall(call)
    }
}
