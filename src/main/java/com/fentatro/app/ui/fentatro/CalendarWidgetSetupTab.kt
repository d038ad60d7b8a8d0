/*
 * Setup tabs in display order, each with its shown title.
 */
package com.fentatro.app.ui.fentatro

enum class CalendarWidgetSetupTab(val title: String) {
    CONNECTION("Подключение"),
    CALENDARS("Календари"),
    WIDGET("Виджет"),
}
