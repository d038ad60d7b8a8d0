/*
 * Open handler: it tells the view model that the session's reply has been seen, then passes the
 * session id to the open callback.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.ChatSession

internal class SessionOpenAction(
    private val viewModel: SessionListViewModel,
    private val session: ChatSession,
    private val onOpen: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.markReplySeen(session.id)
        onOpen(session.id)
    }
}
