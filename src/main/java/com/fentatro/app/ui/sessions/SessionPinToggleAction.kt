/*
 * Closes the session menu and flips the session's pin flag through the view model.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.fentatro.app.domain.models.ChatSession

internal class SessionPinToggleAction(
    private val viewModel: SessionListViewModel,
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuSessionId.value = null
        // The pinned value is the one captured at construction, so a session built with pinned =
        // true is set to false.
        viewModel.setPinned(session.id, !session.pinned)
    }
}
