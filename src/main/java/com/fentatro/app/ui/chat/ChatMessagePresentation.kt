/*
 * Decides whether adjacent messages render as one group, formats their clock time and lists their
 * status labels.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Five minutes, which is 300,000 ms.
 */
private const val CHAT_MESSAGE_GROUP_WINDOW_MILLIS = 5 * 60 * 1000L

internal fun areChatMessagesGrouped(
    previous: ChatMessage?,
    current: ChatMessage,
    zoneId: ZoneId
): Boolean {
    // Groups only consecutive non-system messages of the same role that have positive timestamps.
    // The current message must be 0 to 5 minutes later and on the same local day.
    if (previous == null || previous.role != current.role) return false
    if (current.role == ChatMessage.Role.System) return false
    if (previous.createdAt <= 0L || current.createdAt <= 0L) return false
    val delta = current.createdAt - previous.createdAt
    if (delta !in 0..CHAT_MESSAGE_GROUP_WINDOW_MILLIS) return false
    // Times of 23:58 and 00:01 are 3 minutes apart but fall on different days, so they give false.
    // A conversion failure also gives false.
    return runCatching {
        val previousDay = Instant.ofEpochMilli(previous.createdAt).atZone(zoneId).toLocalDate()
        val currentDay = Instant.ofEpochMilli(current.createdAt).atZone(zoneId).toLocalDate()
        previousDay == currentDay
    }.getOrDefault(false)
}

internal fun chatMessageTimeLabel(
    timestamp: Long,
    zoneId: ZoneId,
    locale: Locale = Locale("ru")
): String {
    // A non-positive timestamp or a formatting failure gives an empty label.
    if (timestamp <= 0L) return ""
    return runCatching {
        DateTimeFormatter.ofPattern("HH:mm", locale)
            .format(Instant.ofEpochMilli(timestamp).atZone(zoneId))
    }.getOrDefault("")
}

/**
 * Labels follow a fixed order: pinned, private session, streaming.
 */
internal fun chatMessageServiceLabels(message: ChatMessage): List<String> = buildList {
    if (message.pinned) add("Закреплено")
    if (message.privateSession) add("Личный чат")
    if (message.streaming) add("Формируется")
}
