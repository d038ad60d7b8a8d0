/*
 * Item-level rename start: it clears the open menu id, sets the rename target and fills the draft.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.fentatro.app.domain.models.ChatSession

internal class SessionRenameItemAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
    private val renameTarget: MutableState<ChatSession?>,
    private val renameDraft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        menuSessionId.value = null
        renameTarget.value = session
        // The draft is seeded from sessionListTitle, so the edit field opens holding the session's
        // listed title.
        renameDraft.value = sessionListTitle(session)
    }
}
