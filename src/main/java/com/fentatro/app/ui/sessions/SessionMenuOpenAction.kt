/*
 * Opens one session's menu by storing that session's id.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.fentatro.app.domain.models.ChatSession

internal class SessionMenuOpenAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Any previous id is overwritten, so at most one session's menu is open at a time.
        menuSessionId.value = session.id
    }
}
