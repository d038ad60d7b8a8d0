package com.fentatro.app.ui.calendar

import com.fentatro.app.domain.models.CalendarEvent
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to CalendarEvent::occurrenceKey, used as the agenda item key
internal object CalendarAgendaEventKey : PropertyReference1Impl(
    CalendarEvent::class.java,
    "occurrenceKey",
    "getOccurrenceKey()Ljava/lang/String;",
    0
) {
    /**
     * Throws ClassCastException for any receiver that is not a CalendarEvent, including null.
     */
    override operator fun get(receiver: Any?): Any? {
        return (receiver as CalendarEvent).occurrenceKey
    }
}
