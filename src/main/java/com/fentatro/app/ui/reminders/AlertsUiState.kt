package com.fentatro.app.ui.reminders

import com.fentatro.app.ui.components.ActionFeedback
import java.time.Instant
import java.time.OffsetDateTime

data class AlertsUiState(
    val loading: Boolean = false,
    val reminders: List<ReminderItemUi> = emptyList(),
    val error: String? = null,
    val actionFeedback: ActionFeedback? = null,
) {
    /**
     * Open reminders with a due time come first, earliest first; those without one go last. The
     * sort is stable, so ties keep list order.
     */
    val active: List<ReminderItemUi>
        get() = reminders
            .filter { !it.completed }
            .sortedWith(
                compareBy<ReminderItemUi> { dueTimestamp(it) == null }
                    .thenBy { dueTimestamp(it) ?: Long.MAX_VALUE },
            )

    val completed: List<ReminderItemUi>
        get() = reminders.filter { it.completed }
}

/**
 * The due time of a reminder in epoch milliseconds, or null when it has none or it cannot be read.
 * Accepts an ISO instant or a date-time with an offset, such as "2026-03-01T09:00:00+03:00".
 */
internal fun dueTimestamp(item: ReminderItemUi): Long? {
    val raw = item.dueAt?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(raw).toEpochMilli() }
        .getOrNull()
}
