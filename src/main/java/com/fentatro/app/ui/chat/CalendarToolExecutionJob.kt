/*
 * Wraps a suspend action as a coroutine-scope block for launching.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.CoroutineScope

internal fun calendarToolExecutionJobBlock(action: suspend () -> Unit): suspend CoroutineScope.() -> Unit = {
    action()
}
