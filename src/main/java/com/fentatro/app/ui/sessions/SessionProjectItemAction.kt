/*
 * Item-level project handler: it closes the session menu and makes the captured session the shared
 * project target.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.fentatro.app.domain.models.ChatSession

internal class SessionProjectItemAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
    private val projectTarget: MutableState<ChatSession?>,
) : () -> Unit {
    override fun invoke() {
        menuSessionId.value = null
        projectTarget.value = session
    }
}
