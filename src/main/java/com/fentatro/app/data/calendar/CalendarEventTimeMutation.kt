/*
 * Holds the time columns to write for one event update.
 */
package com.fentatro.app.data.calendar

internal data class CalendarEventTimeMutation(
    val startMillis: Long,
    val endMillis: Long?,
    val duration: String?,
    val timeZone: String,
    val isAllDay: Boolean
)
