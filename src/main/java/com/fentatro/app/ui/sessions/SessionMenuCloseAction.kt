/*
 * Closes whichever session menu is open by clearing the shared menu id.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState

internal class SessionMenuCloseAction(
    private val menuSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuSessionId.value = null
    }
}
