/*
 * A suspending wrapper around refreshCalendar, launched by both refreshAllIn and refreshPlanIn.
 */
package com.fentatro.app.ui.fentatro

internal suspend fun FentatroViewModel.refreshCalendarJob() {
    refreshCalendar()
}
