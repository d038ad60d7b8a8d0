/*
 * Opens a session chosen from its menu by marking its reply seen and then passing its id to
 * onOpen.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.ChatSession

internal class OpenSessionFromMenuAction(
    private val viewModel: SessionListViewModel,
    private val session: ChatSession,
    private val onOpen: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    fun perform() {
        viewModel.markReplySeen(session.id)
        onOpen(session.id)
    }
}
