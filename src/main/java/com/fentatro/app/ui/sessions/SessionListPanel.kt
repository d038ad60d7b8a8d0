/*
 * Renders the chat list from the SessionListViewModel flows: sessions, projects, drafts, reply
 * progress and UI state. The targets of menus and dialogs live in local remembered state that the
 * row builders read and set. Chats whose projectId names a non-archived project are listed under
 * that project's card; every other chat is sorted by recency and split into dated sections by
 * sessionSections. A non-null target makes the matching dialog appear after the column, and that
 * dialog calls the view model and then clears its target.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.data.chat.ChatDraftSummary
import com.fentatro.app.data.chat.ChatResponseProgress
import com.fentatro.app.data.projects.ProjectEntity
import com.fentatro.app.domain.models.ChatSession
import com.fentatro.app.ui.components.TextFieldDialogProperties
import com.fentatro.app.ui.projects.CreateProjectButton
import com.fentatro.app.ui.projects.DeleteProjectDialog
import com.fentatro.app.ui.projects.ProjectFormDialog
import com.fentatro.app.ui.projects.ProjectItemContent
import com.fentatro.app.ui.projects.ProjectsViewModel
import com.fentatro.app.ui.theme.LocalErmColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * The chat list of the drawer (Popup) or of a page (Embedded): search entry, projects with their
 * chats and the button that creates one, then the other chats grouped by recency, with rename,
 * pin, move-to-project and delete. A project's card opens it and holds its edit, pin, archive and
 * delete menu.
 */
@Composable
fun SessionListScreen(
    currentSessionId: String?,
    onOpenSession: (String) -> Unit,
    onOpenSearch: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenProject: (String) -> Unit = {},
    presentation: SessionListPresentation = SessionListPresentation.Embedded,
    viewModel: SessionListViewModel = hiltViewModel(),
    projectsViewModel: ProjectsViewModel = hiltViewModel(),
) {
    val colors = LocalErmColors.current
    val sessions by viewModel.sessions.collectAsStateWithLifecycle()
    val projects by viewModel.projects.collectAsStateWithLifecycle()
    val draftsState = viewModel.draftsBySessionId.collectAsStateWithLifecycle()
    val progressState = viewModel.responseProgress.collectAsStateWithLifecycle()
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // These holders use plain remember, not rememberSaveable, so an open menu or dialog is dropped
    // on a configuration change. menuSessionId holds a single id, so at most one row can match it.
    val menuSessionId = remember { mutableStateOf<String?>(null) }
    val renameTarget = remember { mutableStateOf<ChatSession?>(null) }
    val renameDraft = remember { mutableStateOf("") }
    val projectTarget = remember { mutableStateOf<ChatSession?>(null) }
    val deleteTarget = remember { mutableStateOf<ChatSession?>(null) }
    var creatingProject by remember { mutableStateOf(false) }
    // editingProject and projectDeleteTarget are passed into ProjectItemContent below; that is how
    // a project card's menu opens the form and delete dialogs drawn at the end of this function.
    val editingProject = remember { mutableStateOf<ProjectEntity?>(null) }
    val projectDeleteTarget = remember { mutableStateOf<ProjectEntity?>(null) }

    // Keyed on the view model, so the staleness check runs once per instance and not on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.refreshIfStale() }
    // Feedback stays until its deadline, then it is consumed.
    val feedbackDeadline = uiState.value.feedbackDeadline
    // Restarts whenever the deadline changes, which cancels the previous wait. The wait is the
    // time left, clamped at zero: a deadline 2500 ms ahead waits 2500 ms, while one already 300 ms
    // past gives -300, which is coerced to 0, so the feedback is consumed at once. A null deadline
    // does nothing.
    LaunchedEffect(feedbackDeadline) {
        if (feedbackDeadline != null) {
            delay((feedbackDeadline - System.currentTimeMillis()).coerceAtLeast(0L))
            viewModel.consumeFeedback()
        }
    }

    // Archived projects get no card, and because their ids are left out of projectIds, their chats
    // fall through to the loose list instead of vanishing.
    val activeProjects = projects.filterNot { it.archived }
    val projectIds = activeProjects.mapTo(HashSet()) { it.id }
    // A single comparator, built on the drafts State, orders both the chats under projects and the
    // loose chats, so both lists rank recency the same way.
    val comparator = SessionRecencyComparator(draftsState)
    // A chat is loose when it has no project or its projectId is not among the active projects,
    // which covers archived and unknown ids.
    val looseSessions = sessions.filter { it.projectId == null || it.projectId !in projectIds }
    // Sorting happens before grouping. sessionSections keeps the given order within each group and
    // reads draft times from drafts.value as of this composition.
    val sections = sessionSections(looseSessions.sortedWith(comparator), draftsState.value)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(if (presentation == SessionListPresentation.Popup) colors.paper else colors.bg),
    ) {
        // The search entry is a clickable row styled like a field, not a text input; tapping it
        // only calls onOpenSearch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colors.card)
                .clickable(role = Role.Button, onClick = onOpenSearch)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ComposableSingletonsSessionListScreen.searchIcon()
            ComposableSingletonsSessionListScreen.searchPlaceholder()
        }
        // An error message wins over a success message when both are set, and only the error is
        // drawn in red.
        val feedback = uiState.value.errorMessage ?: uiState.value.successMessage
        if (feedback != null) {
            Text(
                text = feedback,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = if (uiState.value.errorMessage != null) colors.red else colors.inkSoft,
                fontSize = 13.sp,
            )
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 8.dp),
        ) {
            // The projects header and the create button are always emitted, so a user with no
            // projects can still create one.
            item(key = "projects-header", content = ComposableSingletonsSessionListScreen.projectsHeader)
            item(key = "project-create") { CreateProjectButton(onClick = { creatingProject = true }) }
            if (activeProjects.isNotEmpty()) {
                // One projectRow is built over the whole active project list and called with each
                // project's index, so the index must follow activeProjects order.
                val projectRow = ProjectItemContent(activeProjects, onOpenProject, projectsViewModel, editingProject, projectDeleteTarget)
                activeProjects.forEachIndexed { projectIndex, project ->
                    item(key = "project-${project.id}") { projectRow(this, projectIndex, currentComposer, 0) }
                    // A project's chats are matched by projectId over the full sessions list on
                    // every composition and then ordered by the shared comparator; an empty result
                    // gets a placeholder item instead.
                    val projectSessions = sessions.filter { it.projectId == project.id }.sortedWith(comparator)
                    if (projectSessions.isEmpty()) {
                        item(key = "project-empty-${project.id}", content = ComposableSingletonsSessionListScreen.projectChatsEmpty)
                    } else {
                        // Project chats use the padded row content and loose chats the plain one;
                        // both get the same view model, drafts, progress and target holders.
                        val rowContent = SessionListItemContentPadded(
                            projectSessions, currentSessionId, viewModel, onOpenSession, draftsState, progressState,
                            uiState, menuSessionId, renameTarget, renameDraft, projectTarget, deleteTarget,
                        )
                        // Keys are prefixed with project-session- so they differ from loose chat
                        // keys and from the project card keys in the same LazyColumn. The count,
                        // key and content type all index into projectSessions.
                        items(
                            count = projectSessions.size,
                            key = SessionListItemKey({ session: ChatSession -> "project-session-${session.id}" }, projectSessions),
                            contentType = SessionListItemContentType(SessionListDefaultContentType, projectSessions),
                        ) { index -> rowContent(this, index) }
                    }
                }
            }
            item(key = "projects-divider", content = ComposableSingletonsSessionListScreen.projectsDivider)
            item(key = "chats-header", content = ComposableSingletonsSessionListScreen.chatsHeader)
            // Section headers are keyed by the group's enum name, and each section gets its own
            // row content built over that section's sessions.
            sections.forEach { section ->
                item(key = "group-${section.group.name}") {
                    Text(
                        text = section.group.label,
                        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 2.dp),
                        color = colors.inkSoft,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                val rowContent = SessionListItemContent(
                    section.sessions, currentSessionId, viewModel, onOpenSession, draftsState, progressState,
                    uiState, menuSessionId, renameTarget, renameDraft, projectTarget, deleteTarget,
                )
                items(
                    count = section.sessions.size,
                    key = SessionListItemKey({ session: ChatSession -> session.id }, section.sessions),
                    contentType = SessionListItemContentType(SessionListDefaultContentType, section.sessions),
                ) { index -> rowContent(this, index) }
            }
        }
    }

    // Shown while renameTarget is set. Save stays disabled for a blank draft and sends renameDraft
    // as typed, without trimming; save and cancel both clear the target, which closes the dialog.
    renameTarget.value?.let { session ->
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text("Переименовать чат") },
            text = {
                OutlinedTextField(
                    value = renameDraft.value,
                    onValueChange = { renameDraft.value = it },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.renameSession(session.id, renameDraft.value)
                        renameTarget.value = null
                    },
                    enabled = renameDraft.value.isNotBlank(),
                ) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = { renameTarget.value = null }) { Text("Отмена") }
            },
            properties = TextFieldDialogProperties,
        )
    }

    // One form serves both create and edit, and a null edited means create. Save and dismiss both
    // reset creatingProject and editingProject, so this condition turns false and the dialog goes
    // away.
    if (creatingProject || editingProject.value != null) {
        val edited = editingProject.value
        ProjectFormDialog(
            project = edited,
            onDismiss = { creatingProject = false; editingProject.value = null },
            onSave = { name, description, instructions ->
                if (edited == null) {
                    viewModel.createProject(name, description, instructions)
                } else {
                    viewModel.updateProject(edited, name, description, instructions)
                }
                creatingProject = false
                editingProject.value = null
            },
        )
    }

    // Confirming deletes the project through the session list view model, not projectsViewModel,
    // and then clears the target.
    projectDeleteTarget.value?.let { project ->
        DeleteProjectDialog(
            onDismiss = { projectDeleteTarget.value = null },
            onDelete = {
                viewModel.deleteProject(project)
                projectDeleteTarget.value = null
            },
        )
    }

    // Lists the move choices for the targeted chat: a no-project option only when the chat
    // currently has a project, then the active projects except the one it is already in. Picking a
    // choice moves the chat and closes the dialog.
    projectTarget.value?.let { session ->
        AlertDialog(
            onDismissRequest = { projectTarget.value = null },
            title = { Text("Переместить в проект") },
            text = {
                LazyColumn {
                    if (session.projectId != null) {
                        item(key = "no-project") {
                            ProjectChoiceRow("Без проекта") {
                                viewModel.moveSessionToProject(session.id, null)
                                projectTarget.value = null
                            }
                        }
                    }
                    items(activeProjects.filter { it.id != session.projectId }, key = { it.id }) { project ->
                        ProjectChoiceRow("${project.icon} ${project.name}") {
                            viewModel.moveSessionToProject(session.id, project.id)
                            projectTarget.value = null
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { projectTarget.value = null }, content = ComposableSingletonsSessionListScreen.closeLabel)
            },
        )
    }

    // The confirmation names the chat through sessionListTitle, so an untitled chat shows its last
    // message or the fixed fallback name.
    deleteTarget.value?.let { session ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("Удалить чат?") },
            text = { Text("«${sessionListTitle(session)}» будет удалён без возможности восстановления.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteSession(session.id)
                        deleteTarget.value = null
                    },
                    content = ComposableSingletonsDrawerProjects.deleteLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget.value = null }) { Text("Отмена") }
            },
        )
    }
}

/**
 * One chat row: title (or the draft), last message or reply progress, and the actions menu.
 */
@Composable
internal fun SessionRow(
    session: ChatSession,
    draft: ChatDraftSummary?,
    isCurrent: Boolean,
    activityStatus: String?,
    responseProgress: ChatResponseProgress?,
    isBusy: Boolean,
    menuOpen: Boolean,
    onOpen: () -> Unit,
    onToggleMenu: () -> Unit,
    onCloseMenu: () -> Unit,
    onRename: () -> Unit,
    onTogglePin: () -> Unit,
    onProject: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    // Progress is mapped to a presentation and then to a row policy that also depends on
    // isCurrent; the policy decides the progress text, the title weight, the updated dot and the
    // accessibility state.
    val progress = sessionResponseProgressPresentation(responseProgress)
    val policy = sessionResponseProgressRowPolicy(progress, isCurrent)
    // Subtitle priority: progress text when the policy allows it, then activity status, then a
    // non-blank draft, then the last message. For example, a row with no progress or status and a
    // draft of hi reads Черновик: hi.
    val subtitle = when {
        policy.showProgressText && progress != null -> progress.text
        activityStatus != null -> activityStatus
        draft != null && draft.text.isNotBlank() -> "Черновик: ${draft.text}"
        else -> session.lastMessage
    }
    // Rows that are not current get a fully transparent background. Busy rows ignore taps, and a
    // state description is set only when the policy supplies one.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrent) colors.card else colors.bg.copy(alpha = 0f))
            .clickable(enabled = !isBusy, role = Role.Button, onClick = onOpen)
            .semantics { policy.stateDescription?.let { stateDescription = it } }
            .padding(start = 10.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chat that has a parent session gets a branch marker before its title.
        if (session.parentSessionId != null) {
            ComposableSingletonsSessionListScreen.branchMarker()
            Spacer(Modifier.width(6.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            // Pinned chats get a pin prefix, and the title stays on one line, cut with an
            // ellipsis.
            Text(
                text = (if (session.pinned) "📌 " else "") + sessionListTitle(session),
                color = colors.ink,
                fontSize = 14.sp,
                fontWeight = if (policy.emphasizeTitle) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle, such as a chat with no last message and nothing else to show, adds
            // no second line.
            if (subtitle.isNotBlank()) {
                // Only the Error progress kind turns the subtitle red.
                Text(
                    text = subtitle,
                    color = if (progress?.kind == SessionResponseProgressKind.Error) colors.red else colors.inkMute,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (policy.showUpdatedDot) {
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(colors.accent))
        }
        Box {
            // The menu button is disabled while the row is busy, but the DropdownMenu's expanded
            // flag follows only menuOpen, so a menu opened before the row turned busy stays open.
            IconButton(onClick = onToggleMenu, enabled = !isBusy, content = ComposableSingletonsSessionListScreen.sessionMenuIcon)
            DropdownMenu(expanded = menuOpen, onDismissRequest = onCloseMenu) {
                DropdownMenuItem(
                    text = ComposableSingletonsSessionListScreen.renameLabel,
                    onClick = onRename,
                    leadingIcon = ComposableSingletonsSessionListScreen.renameIcon,
                )
                // The pin item's label flips with the current pinned flag, while onTogglePin
                // decides what the tap does.
                DropdownMenuItem(
                    text = { Text(if (session.pinned) "Открепить" else "Закрепить", fontSize = 14.sp, fontWeight = FontWeight.Medium) },
                    onClick = onTogglePin,
                )
                DropdownMenuItem(
                    text = { Text("В проект", fontSize = 14.sp, fontWeight = FontWeight.Medium) },
                    onClick = onProject,
                )
                DropdownMenuItem(
                    text = ComposableSingletonsSessionListScreen.deleteLabel,
                    onClick = onDelete,
                    leadingIcon = ComposableSingletonsSessionListScreen.deleteIcon,
                )
            }
        }
    }
}

/**
 * Shown under a project that has no chats yet.
 */
@Composable
internal fun DrawerProjectChatsEmpty(modifier: Modifier = Modifier) {
    Text(
        text = "В проекте пока нет чатов",
        modifier = modifier.padding(vertical = 6.dp),
        color = LocalErmColors.current.inkMute,
        fontSize = 12.sp,
    )
}

/**
 * A project found by the drawer search.
 */
@Composable
internal fun SearchProjectRow(project: ProjectEntity, onOpen: () -> Unit) {
    // Search results reuse ProjectChoiceRow, so a found project looks like an option in the move
    // dialog.
    ProjectChoiceRow("${project.icon} ${project.name}", onOpen)
}

@Composable
private fun ProjectChoiceRow(label: String, onClick: () -> Unit) {
    // The row is clickable across its full width, and the vertical padding enlarges the tap
    // target.
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        color = LocalErmColors.current.ink,
        fontSize = 14.sp,
    )
}

/**
 * The title the list shows: the session title, else its last message, else a fixed name.
 */
internal fun sessionListTitle(session: ChatSession): String =
    session.title.ifBlank { session.lastMessage }.ifBlank { "Новый чат" }

/**
 * A draft saved after the last message makes the session count as updated then.
 */
internal fun sessionListUpdatedAt(session: ChatSession, draft: ChatDraftSummary?): Long =
    maxOf(session.updatedAt, draft?.updatedAtMillis ?: 0L)

/**
 * Pinned sessions first, then today, yesterday, the last seven days and earlier. Empty groups are
 * left out; the order inside a group is kept.
 */
internal fun sessionSections(
    sessions: List<ChatSession>,
    drafts: Map<String, ChatDraftSummary>,
    zone: ZoneId = ZoneId.systemDefault(),
    today: LocalDate = LocalDate.now(zone),
): List<SessionSection> {
    // Pinned chats go to PINNED whatever their date; the rest are sorted into buckets by the
    // calendar day of sessionListUpdatedAt in the given zone.
    val grouped = sessions.groupBy { session ->
        if (session.pinned) {
            SessionGroup.PINNED
        } else {
            val day = Instant.ofEpochMilli(sessionListUpdatedAt(session, drafts[session.id])).atZone(zone).toLocalDate()
            when {
                // Today or later counts as today, so a timestamp ahead of the device clock does
                // not drop into an older group.
                !day.isBefore(today) -> SessionGroup.TODAY
                day == today.minusDays(1) -> SessionGroup.YESTERDAY
                // With today on the 10th, the 9th is yesterday, the 4th to the 8th fall in the
                // last seven days because they are after the 3rd, and the 3rd and anything before
                // it are earlier.
                day.isAfter(today.minusDays(7)) -> SessionGroup.LAST_SEVEN_DAYS
                else -> SessionGroup.EARLIER
            }
        }
    }
    // Sections follow the declaration order of SessionGroup, and mapNotNull drops groups with no
    // chats. Chats keep their input order within a group because groupBy preserves it.
    return SessionGroup.entries.mapNotNull { group -> grouped[group]?.let { SessionSection(group, it) } }
}
