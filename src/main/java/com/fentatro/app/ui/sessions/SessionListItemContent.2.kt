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
 * Renders one session row; per-session flags are derived by comparing each session id against
 * shared state.
 */
internal class SessionListItemContent(private val items: List<ChatSession>, private val currentSessionId: String?, private val viewModel: SessionListViewModel, private val onOpen: (String) -> Unit, private val draftsBySessionIdDelegate: State<Map<String, ChatDraftSummary>>, private val responseProgressDelegate: State<Map<String, ChatResponseProgress>>, private val uiStateDelegate: State<SessionListUiState>, private val menuSessionIdDelegate: MutableState<String?>, private val renameTargetDelegate: MutableState<ChatSession?>, private val renameDraftDelegate: MutableState<String>, private val projectTargetDelegate: MutableState<ChatSession?>, private val deleteTargetDelegate: MutableState<ChatSession?>) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val session = items[index]
        // Reading these states here ties this row's recomposition to draft, progress, busy and
        // menu changes.
        val draft = draftsBySessionIdDelegate.value[session.id]
        val isCurrent = session.id == currentSessionId
        val activityStatus = responseProgressDelegate.value[session.id]
        // Only one session can be busy at a time, since busySessionId holds a single id.
        val isBusy = uiStateDelegate.value.busySessionId == session.id
        val menuOpen = menuSessionIdDelegate.value == session.id
        // Keyed on session, so each row keeps the same callback objects across recompositions
        // until its session changes.
        val onOpenSession = remember(viewModel, session, onOpen) { OpenSessionAction(viewModel, session, onOpen) }
        val onToggleMenu = remember(session) { ToggleSessionMenuAction(session, menuSessionIdDelegate) }
        // Unkeyed because closing the menu does not depend on which session the row shows.
        val onCloseMenu = remember { CloseSessionMenuAction(menuSessionIdDelegate) }
        val onRename = remember(session) {
            RenameSessionAction(session, menuSessionIdDelegate, renameTargetDelegate, renameDraftDelegate)
        }
        val onViewOnMemoryViolet = remember(viewModel, session) {
            ViewModelSessionAction(viewModel, session, menuSessionIdDelegate)
        }
        val onProject = remember(session) { ProjectSessionAction(session, menuSessionIdDelegate, projectTargetDelegate) }
        val onDelete = remember(session) { DeleteSessionAction(session, menuSessionIdDelegate, deleteTargetDelegate) }
        SessionRow(
            session = session,
            draft = draft,
            isCurrent = isCurrent,
            activityStatus = null,
            responseProgress = activityStatus,
            isBusy = isBusy,
            menuOpen = menuOpen,
            onOpen = onOpenSession,
            onToggleMenu = onToggleMenu,
            onCloseMenu = onCloseMenu,
            onRename = onRename,
            onOpenMemoryViolet = onViewOnMemoryViolet,
            onProject = onProject,
            onDelete = onDelete,
        )
    }
}
