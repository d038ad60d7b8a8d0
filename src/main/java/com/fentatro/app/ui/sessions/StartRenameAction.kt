/*
 * Closes the session menu and starts a rename: the session becomes the rename target and its title
 * becomes the editable draft.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState

import com.fentatro.app.domain.models.ChatSession

internal class StartRenameAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
    private val renameTarget: MutableState<ChatSession?>,
    private val renameDraft: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    fun perform() {
        menuSessionId.value = null
        renameTarget.value = session
        // The draft starts from sessionListTitle(session) rather than empty, so the edit begins
        // from that title text.
        renameDraft.value = sessionListTitle(session)
    }
}
