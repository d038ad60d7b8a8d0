/*
 * Runs the view model's fact-confirmation check after a fixed delay.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class RefreshFactConfirmationTrigger(
    private val delayMillis: Long,
    private val model: ChatViewModel,
    private val force: Boolean,
) {
    suspend operator fun CoroutineScope.invoke() {
        delay(delayMillis)
        // The pending flag is read after the delay, so a forced request made meanwhile still
        // forces this check.
        model.checkFactConfirmationTrigger(
            force = force || model.forcedFactConfirmationPending,
        )
    }
}
