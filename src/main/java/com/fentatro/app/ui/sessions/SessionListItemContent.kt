/*
 * Renders one row of a lazy session list from its index. It reads that session's draft, response
 * progress, busy flag and open-menu flag, builds remembered click actions, and passes them all to
 * SessionRow. Every row writes into the same menu, rename, project and delete holders it receives.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.fentatro.app.data.chat.ChatDraftSummary
import com.fentatro.app.data.chat.ChatResponseProgress
import com.fentatro.app.domain.models.ChatSession

/**
 * Implements the composable item-content function type, so an instance can stand in for an item
 * lambda; the scope argument is not read.
 */
internal class SessionListItemContent(
    private val items: List<ChatSession>,
    private val currentSessionId: String?,
    private val viewModel: SessionListViewModel,
    private val onOpen: (String) -> Unit,
    private val draftsBySessionId: State<Map<String, ChatDraftSummary>>,
    private val responseProgress: State<Map<String, ChatResponseProgress>>,
    private val uiState: State<SessionListUiState>,
    private val menuSessionId: MutableState<String?>,
    private val renameTarget: MutableState<ChatSession?>,
    private val renameDraft: MutableState<String>,
    private val projectTarget: MutableState<ChatSession?>,
    private val deleteTarget: MutableState<ChatSession?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this throws IndexOutOfBoundsException.
        val session = items[index]
        // Reading each State's value here subscribes this row, so a change to drafts, progress or
        // uiState recomposes it; a session with no map entry gets null.
        val draft = draftsBySessionId.value[session.id]
        val isCurrent = session.id == currentSessionId
        val progress = responseProgress.value[session.id]
        val isBusy = uiState.value.busySessionId == session.id
        val isMenuOpen = menuSessionId.value == session.id
        // An action is rebuilt only when one of its remember keys changes: a different session
        // object at this index gives new actions, and the same one reuses them.
        val openSession = remember(viewModel, session, onOpen) { SessionOpenAction(viewModel, session, onOpen) }
        val toggleMenu = remember(session) { SessionMenuOpenAction(session, menuSessionId) }
        // With no keys, this action is created once and kept while the row stays composed.
        val closeMenu = remember { SessionMenuCloseAction(menuSessionId) }
        val openRename = remember(session) { SessionRenameAction(session, menuSessionId, renameTarget, renameDraft) }
        val toggleView = remember(viewModel, session) { SessionPinToggleAction(viewModel, session, menuSessionId) }
        val openProject = remember(session) { SessionProjectAction(session, menuSessionId, projectTarget) }
        val openDelete = remember(session) { SessionDeleteAction(session, menuSessionId, deleteTarget) }
        // The fourth argument is null on every call from here.
        SessionRow(session, draft, isCurrent, null, progress, isBusy, isMenuOpen, openSession, toggleMenu, closeMenu, openRename, toggleView, openProject, openDelete)
    }
}
