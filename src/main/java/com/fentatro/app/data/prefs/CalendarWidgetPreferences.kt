/*
 * Holds a set of selected calendar ids, empty by default.
 */
package com.fentatro.app.data.prefs

data class CalendarWidgetPreferences(
    val selectedCalendarIds: Set<Long> = emptySet(),
)
