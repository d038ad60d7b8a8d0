/*
 * Stores the calendar widget's calendar selection as a comma-separated string and reads it back.
 * An empty selection means all calendars and is stored as a single marker. Events are filtered by
 * that selection, and a stored selection is reconciled with the calendar sources currently
 * available.
 */
package com.fentatro.app.data.prefs

import com.fentatro.app.domain.models.CalendarEvent
import com.fentatro.app.domain.models.CalendarSource

private const val ALL_CALENDARS_STORAGE_VALUE = "*"

internal fun encodeCalendarWidgetPreferences(
    preferences: CalendarWidgetPreferences,
): String = if (preferences.selectedCalendarIds.isEmpty()) {
    ALL_CALENDARS_STORAGE_VALUE
} else {
    // Negative ids are dropped and the rest are sorted, so equal sets always encode to the same
    // string.
    preferences.selectedCalendarIds
        .filter { it >= 0L }
        .sorted()
        .joinToString(",")
}

internal fun decodeCalendarWidgetPreferences(value: String?): CalendarWidgetPreferences {
    if (value.isNullOrBlank() || value == ALL_CALENDARS_STORAGE_VALUE) {
        return CalendarWidgetPreferences()
    }
    // Unparsable and negative parts are skipped, so "3,x,-1,3" decodes to {3}, and a string with
    // no valid id decodes to all calendars.
    val calendarIds = value
        .split(',')
        .mapNotNull { it.toLongOrNull() }
        .filter { it >= 0L }
        .toSet()
    return CalendarWidgetPreferences(selectedCalendarIds = calendarIds)
}

internal fun calendarWidgetEvents(
    events: List<CalendarEvent>,
    preferences: CalendarWidgetPreferences,
): List<CalendarEvent> =
    if (preferences.selectedCalendarIds.isEmpty()) events
    else events.filter { it.calendarId in preferences.selectedCalendarIds }

internal fun normalizedCalendarWidgetSelection(
    selectedCalendarIds: Set<Long>,
    sources: List<CalendarSource>,
): Set<Long> {
    if (selectedCalendarIds.isEmpty()) return emptySet()
    val availableCalendarIds = sources.mapTo(linkedSetOf(), CalendarSource::id)
    // With no sources known, the stored selection is kept unchanged instead of being erased.
    if (availableCalendarIds.isEmpty()) return selectedCalendarIds
    val normalized = selectedCalendarIds.filterTo(linkedSetOf()) { it in availableCalendarIds }
    // If no selected id still exists, every available calendar is selected: {9} with sources 1 and
    // 2 gives {1, 2}.
    return normalized.ifEmpty { availableCalendarIds }
}
