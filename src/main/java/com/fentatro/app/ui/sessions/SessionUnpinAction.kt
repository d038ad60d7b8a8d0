/*
 * Closes the session menu and unpins the session through the view model.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.fentatro.app.domain.models.ChatSession

internal class SessionUnpinAction(
    private val viewModel: SessionListViewModel,
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuSessionId.value = null
        // Always passes false, unlike the toggle, so repeated calls leave the session unpinned.
        viewModel.setPinned(session.id, false)
    }
}
