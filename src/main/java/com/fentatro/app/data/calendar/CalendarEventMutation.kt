/*
 * Works out the start, end, duration, time zone and all-day flag to write when an existing
 * calendar event is rescheduled, and parses the duration text an event row may carry.
 * calendarEventTimeMutation first tries the existing event's length. calendarDurationMillis reads
 * that length from the stored end, or else from parseCalendarDurationMillis. If neither gives a
 * usable length, the caller's default is used. All-day results are snapped to UTC midnights, while
 * timed results keep the requested start and the local zone. The arithmetic helpers turn Long
 * overflow into null or a saturated value instead of an exception.
 */
package com.fentatro.app.data.calendar

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil

internal fun calendarEventTimeMutation(
    requestedStartMillis: Long,
    requestedEndMillis: Long?,
    requestedAllDay: Boolean,
    existing: ExistingCalendarEventMetadata,
    localZone: ZoneId,
    defaultDurationMillis: Long
): CalendarEventTimeMutation {
    // A zero or negative existing length counts as unknown, so the default is used instead. The
    // default itself is raised to at least 1 ms.
    val existingDurationMillis = existing.calendarDurationMillis().takeIf { it > 0L }
    val durationMillis = existingDurationMillis ?: defaultDurationMillis.coerceAtLeast(1L)
    return if (requestedAllDay) {
        // The start instant is read as a UTC calendar date and the time of day is dropped, so an
        // instant at 23:30 UTC keeps that date whatever the local zone is.
        val startDate = Instant.ofEpochMilli(requestedStartMillis)
            .atZone(ZoneOffset.UTC)
            .toLocalDate()
        val requestedEndDate = requestedEndMillis
            ?.takeIf { it > requestedStartMillis }
            ?.let { millis -> Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate() }
        // The length is rounded up to whole days, with a minimum of one: 90 minutes gives
        // ceil(5,400,000 / 86,400,000) = 1 day, and 25 hours gives 2 days.
        val durationDays = ceil(durationMillis / MILLIS_PER_DAY.toDouble())
            .toLong()
            .coerceAtLeast(1L)
        // A requested end only wins when it falls on a later UTC date. An end on the same date as
        // the start is replaced by start plus durationDays.
        val endDate = requestedEndDate
            ?.takeIf { it.isAfter(startDate) }
            ?: startDate.plusDays(durationDays)
        val startMillis = startDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val endMillis = endDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val allDayDurationDays = ChronoUnit.DAYS.between(startDate, endDate).coerceAtLeast(1L)
        CalendarEventTimeMutation(
            startMillis = startMillis,
            endMillis = if (existing.isRecurring) null else endMillis,
            duration = "P${allDayDurationDays}D".takeIf { existing.isRecurring },
            timeZone = UTC_TIME_ZONE,
            isAllDay = true
        )
    } else {
        // An end at or before the start is ignored, and the start plus the existing or default
        // length is used instead.
        val effectiveEndMillis = requestedEndMillis
            ?.takeIf { it > requestedStartMillis }
            ?: addDurationSafely(requestedStartMillis, durationMillis)
        // The span is rounded up to whole seconds for the duration text: 1,500 ms gives "P2S".
        val effectiveDurationSeconds = ceil((effectiveEndMillis - requestedStartMillis).coerceAtLeast(1L) / 1_000.0)
            .toLong()
            .coerceAtLeast(1L)
        CalendarEventTimeMutation(
            startMillis = requestedStartMillis,
            endMillis = if (existing.isRecurring) null else effectiveEndMillis,
            duration = "P${effectiveDurationSeconds}S".takeIf { existing.isRecurring },
            timeZone = localZone.id,
            isAllDay = false
        )
    }
}

internal fun ExistingCalendarEventMetadata.calendarDurationMillis(): Long {
    val resolvedEndMillis = endMillis?.takeIf { it > startMillis }
    // If endMillis is missing or not after startMillis, the duration text is parsed instead. A
    // missing or unparseable duration yields 0, which calendarEventTimeMutation treats as unknown.
    // Example: end null and duration "PT1H30M" give 5,400,000.
    return resolvedEndMillis?.minus(startMillis) ?: parseCalendarDurationMillis(duration).orEmptyDuration()
}

private fun Long?.orEmptyDuration(): Long = this ?: 0L

internal fun parseCalendarDurationMillis(value: String?): Long? {
    // The text is trimmed and uppercased, so " p2d " parses like "P2D". Null or blank input
    // returns null.
    val text = value.orEmpty().trim().uppercase(Locale.ROOT)
    if (text.isEmpty()) return null
    // The single-unit form is tried first: "P2D" gives 2 × 86,400,000 = 172,800,000. Here M means
    // minutes, so "P5M" gives 300,000.
    SIMPLE_RFC_2445_DURATION.matchEntire(text)?.let { match ->
        val amount = match.groupValues[1].toLongOrNull() ?: return null
        val unitMillis = when (match.groupValues[2]) {
            "W" -> 7L * MILLIS_PER_DAY
            "D" -> MILLIS_PER_DAY
            "H" -> 3_600_000L
            "M" -> 60_000L
            "S" -> 1_000L
            else -> return null
        }
        return multiplySafely(amount, unitMillis)
    }
    // Compound form: "P1DT2H" gives 86,400,000 + 7,200,000 = 93,600,000. Groups that did not match
    // have empty values and count as 0.
    val match = COMPOUND_RFC_2445_DURATION.matchEntire(text) ?: return null
    val weeks = match.groupValues[1].toLongOrNull() ?: 0L
    val days = match.groupValues[2].toLongOrNull() ?: 0L
    val hours = match.groupValues[3].toLongOrNull() ?: 0L
    val minutes = match.groupValues[4].toLongOrNull() ?: 0L
    val seconds = match.groupValues[5].toLongOrNull() ?: 0L
    // "P" and "PT" match the pattern with every field empty, so they return null here.
    if (weeks == 0L && days == 0L && hours == 0L && minutes == 0L && seconds == 0L) return null
    return listOf(
        multiplySafely(weeks, 7L * MILLIS_PER_DAY),
        multiplySafely(days, MILLIS_PER_DAY),
        multiplySafely(hours, 3_600_000L),
        multiplySafely(minutes, 60_000L),
        multiplySafely(seconds, 1_000L)
    ).fold(0L) { total, part -> addSafely(total, part ?: return null) ?: return null }
        .takeIf { it > 0L }
}

private fun multiplySafely(value: Long, multiplier: Long): Long? {
    // Returns null when the product overflows a Long.
    return runCatching { Math.multiplyExact(value, multiplier) }.getOrNull()
}

// Saturates at Long.MAX_VALUE when the sum overflows.
private fun addDurationSafely(startMillis: Long, durationMillis: Long): Long {
    // A zero or negative duration is raised to 1 ms, so the result is later than startMillis
    // unless the sum saturates.
    return runCatching { Math.addExact(startMillis, durationMillis.coerceAtLeast(1L)) }.getOrDefault(Long.MAX_VALUE)
}

private fun addSafely(first: Long, second: Long): Long? {
    // Returns null when the sum overflows a Long.
    return runCatching { Math.addExact(first, second) }.getOrNull()
}

/**
 * Returns the trimmed text, or null for null or whitespace-only input. updateEvent uses the null
 * to clear a column.
 */
internal fun normalizedCalendarText(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Matches one number followed by one unit letter, such as "P15M" or "P1W".
 */
private val SIMPLE_RFC_2445_DURATION = Regex("^P(\\d+)([SMHDW])$")
/**
 * Weeks, days, hours, minutes and seconds are each optional, and the time parts must follow a T.
 */
private val COMPOUND_RFC_2445_DURATION =
    Regex("^P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?$")
/**
 * Zone id stored for all-day events.
 */
private const val UTC_TIME_ZONE = "UTC"
private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
