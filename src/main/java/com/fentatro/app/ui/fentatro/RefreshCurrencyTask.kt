/*
 * Wraps a forced currency refresh as a suspend lambda run in a coroutine scope.
 */
package com.fentatro.app.ui.fentatro

import kotlinx.coroutines.CoroutineScope

private inline val FentatroViewModel.refreshCurrencyTask: suspend CoroutineScope.() -> Unit
    get() = { refreshCurrency(forceRefresh = true) }
