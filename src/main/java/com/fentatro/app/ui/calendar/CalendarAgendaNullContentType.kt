package com.fentatro.app.ui.calendar

import kotlin.jvm.internal.Lambda

// Content type for agenda items: always null
object CalendarAgendaNullContentType : Lambda<Nothing?>(
    1
), Function1<Any?, Nothing?> {
    /**
     * Returning null gives every agenda row the same content type.
     */
    override operator fun invoke(p1: Any?): Nothing? {
        return null
    }
}
