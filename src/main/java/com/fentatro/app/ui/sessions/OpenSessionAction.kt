/*
 * Opens a session from the list: its reply is marked seen, then onOpen receives the session's id.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.ChatSession

internal class OpenSessionAction(
    private val viewModel: SessionListViewModel,
    private val session: ChatSession,
    private val onOpen: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    fun perform() {
        // Both calls use the same session id, and markReplySeen always runs before onOpen.
        viewModel.markReplySeen(session.id)
        onOpen(session.id)
    }
}
