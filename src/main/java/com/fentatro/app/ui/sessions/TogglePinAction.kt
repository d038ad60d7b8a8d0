/*
 * Closes the session menu and asks the list view model to flip this session's pinned flag.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState

import com.fentatro.app.domain.models.ChatSession

internal class TogglePinAction(
    private val viewModel: SessionListViewModel,
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    fun perform() {
        menuSessionId.value = null
        // The session's pinned flag is negated here, so a pinned session is sent false and an
        // unpinned one true.
        viewModel.setPinned(session.id, !session.pinned)
    }
}
