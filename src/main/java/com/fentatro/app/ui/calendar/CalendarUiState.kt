/*
 * Holds the immutable calendar screen state: connection status, loading flags, events, calendars,
 * errors, feedback and an optional open event editor, with two flags derived from status and
 * calendars.
 */
package com.fentatro.app.ui.calendar

import com.fentatro.app.domain.models.CalendarEvent
import com.fentatro.app.domain.models.CalendarSource
import com.fentatro.app.ui.components.ActionFeedback
import java.time.Instant

data class CalendarUiState(
    val status: CalendarConnectionStatus = CalendarConnectionStatus.DISCONNECTED,
    val loading: Boolean = false,
    val statusOnlyLoading: Boolean = false,
    val events: List<CalendarEvent> = emptyList(),
    val calendars: List<CalendarSource> = emptyList(),
    val lastUpdatedAt: Instant? = null,
    val permissionDenied: Boolean = false,
    val writePermissionDenied: Boolean = false,
    val errorMessage: String? = null,
    val actionFeedback: ActionFeedback? = null,
    val eventEditor: CalendarEventEditorState? = null,
) {
    val connected: Boolean
        get() = status == CalendarConnectionStatus.CONNECTED ||
            status == CalendarConnectionStatus.READ_ONLY

    /**
     * True only with full CONNECTED status and at least one writable calendar, so READ_ONLY or an
     * empty calendar list gives false.
     */
    val canManageEvents: Boolean
        get() = status == CalendarConnectionStatus.CONNECTED &&
            calendars.any { source -> source.canWrite }
}
