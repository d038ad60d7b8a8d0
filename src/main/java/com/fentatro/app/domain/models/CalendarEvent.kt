/*
 * Holds one calendar event; calendar, account, color and notes fields are optional and default to
 * null when not given.
 */
package com.fentatro.app.domain.models

/**
 * Доменная модель события календаря.
 */
data class CalendarEvent(
    val id: Long,
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val location: String?,
    val isAllDay: Boolean,
    val calendarId: Long? = null,
    val calendarName: String? = null,
    val accountName: String? = null,
    val calendarColor: Int? = null,
    val notes: String? = null,
    val isRecurring: Boolean = false
) {
    /**
     * Joins id and startTime, so id 7 starting at 1000 gives "7:1000"; occurrences sharing one id
     * still get distinct keys.
     */
    val occurrenceKey: String
        get() = "$id:$startTime"
}
