/*
 * Closes the session menu and records this session as the one awaiting delete confirmation.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState

import com.fentatro.app.domain.models.ChatSession

internal class ConfirmDeleteAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
    private val deleteTarget: MutableState<ChatSession?>
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    fun perform() {
        // The session is only stored in deleteTarget here; nothing is deleted by this action.
        menuSessionId.value = null
        deleteTarget.value = session
    }
}
