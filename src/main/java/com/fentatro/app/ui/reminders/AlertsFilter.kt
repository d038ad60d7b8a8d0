/*
 * Lists the alert filter choices, each with a display label.
 */
package com.fentatro.app.ui.reminders

enum class AlertsFilter(val label: String) {
    All("Все"),
    Reminders("Напоминания"),
    Notifications("Уведомления"),
}
