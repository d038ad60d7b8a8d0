/*
 * Closes the session menu by resetting the shared menu session id to null.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState

internal class ClearMenuSessionAction(
    private val menuSessionId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    fun perform() {
        menuSessionId.value = null
    }
}
