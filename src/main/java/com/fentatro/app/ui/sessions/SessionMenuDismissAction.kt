/*
 * Dismiss handler; a null menu id means that no session's menu counts as open.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState

internal class SessionMenuDismissAction(
    private val menuSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuSessionId.value = null
    }
}
