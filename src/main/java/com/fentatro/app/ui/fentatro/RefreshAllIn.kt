/*
 * Starts every refresh with no plan check, launching each suspend call as its own coroutine in the
 * given scope so none waits for another, and passing true to weather, currency and news.
 */
package com.fentatro.app.ui.fentatro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun FentatroViewModel.refreshAllIn(scope: CoroutineScope) {
    scope.launch { refreshWorkspace() }
    scope.launch { refreshWeather(true) }
    scope.launch { refreshCurrency(true) }
    scheduleNewsRefresh(true)
    scope.launch { refreshHealth() }
    scope.launch { refreshCalendarJob() }
}
