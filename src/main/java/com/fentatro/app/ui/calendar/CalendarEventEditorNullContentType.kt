package com.fentatro.app.ui.calendar

import kotlin.jvm.internal.Lambda

// Content type for calendar chips: always null
object CalendarEventEditorNullContentType : Lambda<Nothing?>(
    1
), Function1<Any?, Nothing?> {
    /**
     * Null gives every calendar chip the same content type.
     */
    override operator fun invoke(p1: Any?): Nothing? {
        return null
    }
}
