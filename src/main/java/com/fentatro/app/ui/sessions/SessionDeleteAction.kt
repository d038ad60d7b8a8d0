/*
 * Click handler that closes the session menu, then stores its captured session as the pending
 * delete target.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.fentatro.app.domain.models.ChatSession

internal class SessionDeleteAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
    private val deleteTarget: MutableState<ChatSession?>,
) : () -> Unit {
    override fun invoke() {
        menuSessionId.value = null
        // The whole session is stored, not only its id.
        deleteTarget.value = session
    }
}
