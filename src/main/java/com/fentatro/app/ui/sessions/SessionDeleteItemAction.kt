/*
 * Item-level delete handler: clears the open menu id, then puts the captured session into the
 * shared delete target state.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.fentatro.app.domain.models.ChatSession

internal class SessionDeleteItemAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
    private val deleteTarget: MutableState<ChatSession?>,
) : () -> Unit {
    override fun invoke() {
        menuSessionId.value = null
        deleteTarget.value = session
    }
}
