package com.fentatro.app.ui.reminders

import com.fentatro.app.ui.components.ActionFeedback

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
