/*
 * Groups chat messages by calendar day in the given zone. A header appears only when the chat
 * spans several days, and then wherever the day changes. It is labelled today, yesterday or a
 * formatted date.
 */
package com.fentatro.app.ui.chat

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun shouldShowChatDateHeader(
    currentTimestamp: Long,
    previousTimestamp: Long?,
    conversationSpansMultipleDays: Boolean,
    today: LocalDate,
    zoneId: ZoneId
): Boolean {
    if (!conversationSpansMultipleDays) return false
    // Unconvertible timestamps get no header, and a missing previous date starts a new day.
    val currentDate = currentTimestamp.toChatLocalDate(zoneId) ?: return false
    val previousDate = previousTimestamp?.toChatLocalDate(zoneId)
    return previousDate == null || currentDate != previousDate
}

internal fun chatSpansMultipleDays(
    timestamps: Iterable<Long>,
    zoneId: ZoneId
): Boolean {
    var firstDate: LocalDate? = null
    for (timestamp in timestamps) {
        val date = timestamp.toChatLocalDate(zoneId) ?: continue
        // Invalid timestamps are skipped, and the loop returns at the first date differing from
        // the first valid one.
        if (firstDate == null) firstDate = date else if (date != firstDate) return true
    }
    return false
}

internal fun chatDateHeaderLabel(
    timestamp: Long,
    today: LocalDate,
    zoneId: ZoneId,
    locale: Locale = Locale("ru")
): String {
    val date = timestamp.toChatLocalDate(zoneId) ?: return ""
    return when {
        date == today -> "Сегодня"
        date == today.minusDays(1) -> "Вчера"
        else -> date.format(
            DateTimeFormatter.ofPattern(
                if (date.year == today.year) "d MMMM" else "d MMMM yyyy",
                locale
            )
        )
    }
}

private fun Long.toChatLocalDate(zoneId: ZoneId): LocalDate? {
    // Non-positive millis count as unset, and an out-of-range instant yields null instead of
    // throwing.
    if (this <= 0L) return null
    return runCatching { Instant.ofEpochMilli(this).atZone(zoneId).toLocalDate() }.getOrNull()
}
