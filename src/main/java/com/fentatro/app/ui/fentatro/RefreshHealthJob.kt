/*
 * A suspending wrapper around refreshHealth, launched by refreshPlanIn when plan.health is set.
 */
package com.fentatro.app.ui.fentatro

internal suspend fun FentatroViewModel.refreshHealthJob() {
    refreshHealth()
}
