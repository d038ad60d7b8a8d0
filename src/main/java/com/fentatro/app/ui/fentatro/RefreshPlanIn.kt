/*
 * Launches only the refreshes whose plan flag is true, each in its own coroutine in the given
 * scope so they run concurrently; weather and currency take their force flags from the plan.
 */
package com.fentatro.app.ui.fentatro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun FentatroViewModel.refreshPlanIn(scope: CoroutineScope, plan: FentatroRefreshPlan) {
    if (plan.workspace) scope.launch { refreshWorkspaceJob() }
    if (plan.weather) scope.launch { refreshWeatherJob(plan) }
    if (plan.currency) scope.launch { refreshCurrencyJob(plan) }
    // News is scheduled by a direct call rather than launched, and gets false, whereas
    // refreshAllIn passes true.
    if (plan.news) scheduleNewsRefresh(false)
    if (plan.health) scope.launch { refreshHealthJob() }
    if (plan.calendar) scope.launch { refreshCalendarJob() }
}
