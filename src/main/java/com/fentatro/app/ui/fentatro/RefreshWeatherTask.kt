/*
 * Wraps a forced weather refresh as a suspend lambda run in a coroutine scope.
 */
package com.fentatro.app.ui.fentatro

import kotlinx.coroutines.CoroutineScope

private inline val FentatroViewModel.refreshWeatherTask: suspend CoroutineScope.() -> Unit
    get() = { refreshWeather(forceRefresh = true) }
