package com.fentatro.app.ui.calendar

import com.fentatro.app.domain.models.CalendarSource
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to CalendarSource::id, used as the calendar chip key
internal object CalendarEventEditorSourceId : PropertyReference1Impl(
    CalendarSource::class.java,
    "id",
    "getId()J",
    0
) {
    /**
     * The Long id is boxed; any receiver but a CalendarSource throws ClassCastException.
     */
    override operator fun get(receiver: Any?): Any? {
        return (receiver as CalendarSource).id
    }
}
