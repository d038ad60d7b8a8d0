/*
 * Pure helpers for calendar event editing: they build editor state from an event, validate a
 * draft, move or shift time ranges, switch all-day mode and derive the connection status. A
 * one-hour default fills in any non-positive duration.
 */
package com.fentatro.app.ui.calendar

import com.fentatro.app.domain.models.CalendarEvent
import com.fentatro.app.domain.models.CalendarSource
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

private const val DEFAULT_EDITOR_DURATION_MS = 3_600_000L

fun editorStateFor(
    event: CalendarEvent,
    calendars: List<CalendarSource>,
): CalendarEventEditorState {
    val writable = calendars.filter { it.canWrite }
    // With a calendarId, true only if that calendar is writable; without one, true if any writable
    // calendar exists. The selected id falls back to the first writable calendar, or null.
    val requestedCalendarAvailable = event.calendarId?.let { id ->
        writable.any { it.id == id }
    } ?: writable.isNotEmpty()
    val selectedCalendarId = event.calendarId
        ?.takeIf { id -> writable.any { it.id == id } }
        ?: writable.firstOrNull()?.id
    // An end not after the start becomes start plus one hour, e.g. start 1000, end 1000 gives
    // 3_601_000.
    return CalendarEventEditorState(
        originalOccurrenceKey = event.occurrenceKey,
        eventId = event.id,
        title = event.title,
        startMillis = event.startTime,
        endMillis = event.endTime
            .takeIf { it > event.startTime }
            ?: (event.startTime + DEFAULT_EDITOR_DURATION_MS),
        location = event.location.orEmpty(),
        notes = event.notes.orEmpty(),
        isAllDay = event.isAllDay,
        calendarId = selectedCalendarId,
        sourceWritable = requestedCalendarAvailable,
        isRecurring = event.isRecurring,
    )
}

/**
 * Returns the first failing rule's message, or null when the draft can be saved; recurring events
 * fail before any other check.
 */
fun validateCalendarEventDraft(
    editor: CalendarEventEditorState,
    calendars: List<CalendarSource>,
): String? = when {
    editor.isRecurring ->
        "Повторяющуюся серию безопаснее изменить в календаре устройства"
    editor.title.isBlank() ->
        "Добавьте название события"
    editor.endMillis <= editor.startMillis ->
        "Окончание должно быть позже начала"
    calendars.none { it.canWrite } ->
        "Нет календаря, доступного для изменений"
    editor.calendarId == null ||
        calendars.none { it.id == editor.calendarId && it.canWrite } ->
        "Выберите календарь, доступный для изменений"
    else -> null
}

fun moveCalendarEventRange(
    startMillis: Long,
    endMillis: Long,
    newStartMillis: Long,
): Pair<Long, Long> {
    // Keeps the length: 0..1_800_000 moved to 10_000 gives 10_000..1_810_000.
    val duration = (endMillis - startMillis).takeIf { it > 0L } ?: DEFAULT_EDITOR_DURATION_MS
    return newStartMillis to (newStartMillis + duration)
}

fun shiftCalendarEventRangeByDays(
    startMillis: Long,
    endMillis: Long,
    days: Int,
    isAllDay: Boolean = false,
    zoneId: ZoneId = ZoneId.systemDefault(),
): Pair<Long, Long> {
    // All-day values shift in UTC to stay on UTC midnight; timed events shift by calendar days in
    // the zone, so across a DST change a day may not be 24 hours.
    val eventZone = if (isAllDay) ZoneOffset.UTC else zoneId
    fun shift(value: Long): Long = Instant.ofEpochMilli(value)
        .atZone(eventZone)
        .plusDays(days.toLong())
        .toInstant()
        .toEpochMilli()
    return shift(startMillis) to shift(endMillis)
}

fun convertCalendarEventAllDayMode(
    startMillis: Long,
    endMillis: Long,
    toAllDay: Boolean,
    localZone: ZoneId = ZoneId.systemDefault(),
): Pair<Long, Long> {
    // To all-day takes the local date at UTC midnight; back takes the UTC date at local midnight.
    val sourceZone = if (toAllDay) localZone else ZoneOffset.UTC
    val targetZone = if (toAllDay) ZoneOffset.UTC else localZone
    fun convert(value: Long): Long = Instant.ofEpochMilli(value)
        .atZone(sourceZone)
        .toLocalDate()
        .atStartOfDay(targetZone)
        .toInstant()
        .toEpochMilli()

    val convertedStart = convert(startMillis)
    // If both ends land on the same date, the end becomes start plus one day, so the range is
    // never empty.
    val convertedEnd = convert(endMillis).takeIf { it > convertedStart }
        ?: Instant.ofEpochMilli(convertedStart)
            .atZone(targetZone)
            .plusDays(1)
            .toInstant()
            .toEpochMilli()
    return convertedStart to convertedEnd
}

/**
 * Checks run in order: disabled means DISCONNECTED whatever the permissions.
 */
fun resolveCalendarConnectionStatus(
    enabled: Boolean,
    canRead: Boolean,
    canWrite: Boolean,
): CalendarConnectionStatus = when {
    !enabled -> CalendarConnectionStatus.DISCONNECTED
    !canRead -> CalendarConnectionStatus.PERMISSION_REQUIRED
    !canWrite -> CalendarConnectionStatus.READ_ONLY
    else -> CalendarConnectionStatus.CONNECTED
}
