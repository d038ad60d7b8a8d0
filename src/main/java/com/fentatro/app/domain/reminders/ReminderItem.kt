/*
 * Immutable snapshot of one reminder as the store returns it.
 */
package com.fentatro.app.domain.reminders

data class ReminderItem(
    val id: Long,
    val title: String,
    val dueMillis: Long,
    val notes: String?,
    val completed: Boolean,
)
