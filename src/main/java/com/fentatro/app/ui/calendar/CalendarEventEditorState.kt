/*
 * Holds an immutable snapshot of a calendar event being edited, with flags for pending update or
 * delete work and an optional message. Each change makes a new copy.
 */
package com.fentatro.app.ui.calendar

data class CalendarEventEditorState(
    val originalOccurrenceKey: String,
    val eventId: Long,
    val title: String,
    val startMillis: Long,
    val endMillis: Long,
    val location: String,
    val notes: String,
    val isAllDay: Boolean,
    val calendarId: Long?,
    val sourceWritable: Boolean,
    val isRecurring: Boolean,
    val updating: Boolean = false,
    val deleting: Boolean = false,
    val pendingDeletionConfirmation: Boolean = false,
    val message: String? = null,
) {
    /**
     * True when updating or deleting is set. pendingDeletionConfirmation alone leaves it false.
     */
    val busy: Boolean get() = updating || deleting
}
