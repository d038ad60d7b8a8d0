/*
 * Clears the open menu id, then stores the captured session in the shared project target state.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.fentatro.app.domain.models.ChatSession

internal class SessionProjectAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
    private val projectTarget: MutableState<ChatSession?>,
) : () -> Unit {
    override fun invoke() {
        menuSessionId.value = null
        projectTarget.value = session
    }
}
