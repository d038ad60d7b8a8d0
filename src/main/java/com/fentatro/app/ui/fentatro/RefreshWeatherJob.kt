/*
 * Passes the plan's forceWeather flag through to refreshWeather and does nothing else.
 */
package com.fentatro.app.ui.fentatro

internal suspend fun FentatroViewModel.refreshWeatherJob(plan: FentatroRefreshPlan) {
    refreshWeather(plan.forceWeather)
}
