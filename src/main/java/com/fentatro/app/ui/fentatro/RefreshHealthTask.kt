/*
 * Wraps refreshHealth, called with no arguments, as a suspend lambda run in a coroutine scope.
 */
package com.fentatro.app.ui.fentatro

import kotlinx.coroutines.CoroutineScope

private inline val FentatroViewModel.refreshHealthTask: suspend CoroutineScope.() -> Unit
    get() = { refreshHealth() }
