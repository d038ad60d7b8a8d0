/*
 * Starts a rename: it closes the menu, records the session as the rename target and seeds the
 * draft text.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.fentatro.app.domain.models.ChatSession

internal class SessionRenameAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
    private val renameTarget: MutableState<ChatSession?>,
    private val renameDraft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        menuSessionId.value = null
        renameTarget.value = session
        // The draft begins as whatever sessionListTitle returns for this session, so editing
        // starts from the listed title.
        renameDraft.value = sessionListTitle(session)
    }
}
