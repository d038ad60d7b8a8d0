/*
 * Immutable record of an existing calendar event's calendar id, start, optional end or duration,
 * and its recurrence and all-day flags.
 */
package com.fentatro.app.data.calendar

internal data class ExistingCalendarEventMetadata(
    val calendarId: Long,
    val startMillis: Long,
    val endMillis: Long?,
    val duration: String?,
    val isRecurring: Boolean,
    val isAllDay: Boolean
)
