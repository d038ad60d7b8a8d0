/*
 * Reminder fields for display, filled from ReminderDto by AlertsViewModel's mapper.
 */
package com.fentatro.app.ui.reminders

data class ReminderItemUi(
    val id: String,
    val title: String,
    val notes: String?,
    val dueAt: String?,
    val completed: Boolean,
)
