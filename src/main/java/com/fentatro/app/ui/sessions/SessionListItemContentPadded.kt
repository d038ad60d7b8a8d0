/*
 * Renders one row of a lazy session list with an 18 dp start inset. It looks up the session at the
 * given index and reads that session's entries in the draft and progress maps, plus busy and menu
 * flags from shared state. It builds remembered click actions and hands everything to SessionRow,
 * and each action is given the same menu and dialog-target holders the caller passed in.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentatro.app.data.chat.ChatDraftSummary
import com.fentatro.app.data.chat.ChatResponseProgress
import com.fentatro.app.domain.models.ChatSession

/**
 * Implements the composable item-content function type so it can serve as an item lambda; the
 * scope argument is unused.
 */
internal class SessionListItemContentPadded(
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
        // The index must be within items, otherwise items[index] throws IndexOutOfBoundsException.
        val session = items[index]
        // Reading State values inside this composable makes the row recompose when drafts,
        // progress or uiState change; absent entries come back as null.
        val draft = draftsBySessionId.value[session.id]
        val isCurrent = session.id == currentSessionId
        val progress = responseProgress.value[session.id]
        // Only the row whose id equals busySessionId is busy, so at most one row shows it at a
        // time.
        val isBusy = uiState.value.busySessionId == session.id
        val isMenuOpen = menuSessionId.value == session.id
        // The remember keys decide reuse: the actions survive recomposition until the session
        // object, and for some the viewModel or onOpen, changes.
        val openSession = remember(viewModel, session, onOpen) { OpenSessionAction(viewModel, session, onOpen) }
        val toggleMenu = remember(session) { SetMenuSessionAction(session, menuSessionId) }
        // Keyless remember, so one close action is kept for the row's whole time in composition.
        val closeMenu = remember { ClearMenuSessionAction(menuSessionId) }
        val openRename = remember(session) { StartRenameAction(session, menuSessionId, renameTarget, renameDraft) }
        val toggleView = remember(viewModel, session) { TogglePinAction(viewModel, session, menuSessionId) }
        val openProject = remember(session) { ChooseProjectAction(session, menuSessionId, projectTarget) }
        val openDelete = remember(session) { ConfirmDeleteAction(session, menuSessionId, deleteTarget) }
        // Same row content as unpadded rows, indented by a start padding of 18 dp; the fourth
        // argument is always null here.
        SessionRow(session, draft, isCurrent, null, progress, isBusy, isMenuOpen, openSession, toggleMenu, closeMenu, openRename, toggleView, openProject, openDelete, Modifier.padding(start = 18.dp))
    }
}
