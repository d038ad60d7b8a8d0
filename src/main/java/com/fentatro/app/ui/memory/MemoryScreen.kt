/*
 * Shows the memory screen as a tab row over eight sections, drawn from three MemoryViewModel
 * flows: state, openLoops and integrations. Each user action goes to a view model method, and
 * busyAction strings in the state tell the tabs which action is in progress. Only the selected
 * section survives recreation. The search query, the category filter and the dialog flags are
 * plain remembered state that lasts while the screen stays composed. Dialogs are declared after
 * the main column so they open over it, and each one clears its own flag when confirmed or
 * dismissed. Small shared helpers follow: the fact row, icons, Russian plurals and dates.
 */
package com.fentatro.app.ui.memory

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.data.integrations.IntegrationStatus
import com.fentatro.app.domain.models.MemoryFact
import com.fentatro.app.domain.models.SharedChatLink
import com.fentatro.app.ui.components.ActionFeedbackCard
import com.fentatro.app.ui.components.CanonicalBackButton
import com.fentatro.app.ui.components.TextFieldDialogProperties
import com.fentatro.app.ui.theme.LocalErmColors
import java.text.DateFormat
import java.util.Date

/**
 * A title's index is the section number matched in MemoryScreen's when, so this order and those
 * branches must change together. Index 5, the links, has no branch of its own and is reached
 * through else.
 */
private val MemorySections = listOf("Факты", "Входящие", "Дерево", "Файлы", "Петли", "Ссылки", "Обзор", "Подключения")

/**
 * Memory: facts, inbox, tree, files, open loops, shared links, the overview of the summary and the
 * integration suggestions. [highlightedFactId] is loaded even when it is not among the active
 * facts, and marked in the list; [initialSection] is an index into the sections above. A category
 * of the overview opens the facts of that category.
 */
@Composable
fun MemoryScreen(
    onBack: () -> Unit,
    highlightedFactId: String? = null,
    initialSection: Int = 0,
    model: MemoryViewModel = hiltViewModel(),
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    val openLoops by model.openLoops.collectAsStateWithLifecycle()
    val integrations by model.integrations.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // rememberSaveable keeps the tab across configuration changes and process recreation.
    // initialSection is read only the first time.
    var section by rememberSaveable { mutableIntStateOf(initialSection) }
    // A non-null editor opens FactEditorDialog for that fact. It is set from the facts list and
    // from the inbox.
    var editor by remember { mutableStateOf<MemoryFact?>(null) }
    // Set by the add button. It opens the same dialog with no fact.
    var adding by remember { mutableStateOf(false) }
    // Holds the id awaiting delete confirmation. Null means no delete dialog is shown.
    var deleting by remember { mutableStateOf<String?>(null) }
    // Holds the link awaiting revoke confirmation.
    var revoking by remember { mutableStateOf<SharedChatLink?>(null) }
    // Kept across tab switches but lost when the screen leaves composition.
    var query by remember { mutableStateOf("") }
    // Set by the overview and cleared by every tab tap, so opening the facts tab directly always
    // shows every fact.
    var category by remember { mutableStateOf<MemoryCategoryGroup?>(null) }
    var howItWorks by remember { mutableStateOf(false) }
    // Accepts any number of documents. Cancelling the picker returns an empty list, which is
    // ignored.
    val upload = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) model.uploadFiles(uris)
    }
    // Runs again only when the model or the highlighted id changes, not on each recomposition.
    LaunchedEffect(model, highlightedFactId) { model.load(highlightedFactId) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CanonicalBackButton(onClick = onBack)
            Text("Память", color = LocalErmColors.current.ink, fontSize = 22.sp)
        }
        ScrollableTabRow(selectedTabIndex = section) {
            // A tab tap also clears the category filter.
            MemorySections.forEachIndexed { index, title ->
                Tab(selected = section == index, onClick = { section = index; category = null }, text = { Text(title) })
            }
        }
        // The card shows only while the state carries feedback. Retry and dismiss go straight to
        // the model.
        state.actionFeedback?.let {
            ActionFeedbackCard(
                feedback = it,
                modifier = Modifier.padding(horizontal = 16.dp),
                onRetry = model::retryLastAction,
                onDismiss = model::clearActionFeedback,
            )
        }
        when (section) {
            0 -> {
                // Filtering is recomputed on each recomposition. A blank query matches everything;
                // otherwise the trimmed query is a case-insensitive substring of displayText, so "
                // кот " matches "Мой кот". The category test compares groups, so any raw category
                // within the chosen group matches.
                val facts = state.facts
                    .filter { query.isBlank() || it.displayText.contains(query.trim(), ignoreCase = true) }
                    .filter { category == null || memoryCategoryGroup(it.category) == category }
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = searchFactsText,
                        leadingIcon = searchIcon,
                    )
                    Button(onClick = { adding = true }) { Text("Добавить") }
                }
                // The empty state sits above a list that is still laid out with no items. While a
                // query or category is active, it also stands for no matches.
                if (facts.isEmpty()) {
                    MemoryEmptyState(subtitle = "Подтверждённые факты появятся здесь")
                }
                LazyColumn(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys are fact ids, so row state follows its fact when filtering shifts
                    // positions. Duplicate ids within one list make LazyColumn throw.
                    items(facts.size, key = { facts[it].id }) { index ->
                        val fact = facts[index]
                        // The highlight compares against highlightedFactId. Edit opens the editor,
                        // and delete only asks for confirmation.
                        FactRow(
                            fact,
                            fact.id == highlightedFactId,
                            Modifier,
                            { editor = fact },
                            { deleting = fact.id },
                        )
                    }
                }
            }
            // busyAction marks an inbox item as "inbox-<id>". The prefix is stripped only when
            // present, so "inbox-42" gives "42" and "build-tree" gives null.
            1 -> MemoryInboxTab(
                inbox = state.inbox,
                selectedId = state.busyAction?.removePrefix("inbox-")?.takeIf { state.busyAction?.startsWith("inbox-") == true },
                onAccept = model::confirmInbox,
                onReject = model::rejectInbox,
                onEdit = { editor = it },
                onAcceptAll = model::acceptAllInbox,
                onClear = model::clearInbox,
            )
            // The tree is busy only while busyAction is exactly "build-tree".
            2 -> MemoryTreeTab(
                tree = state.tree,
                factCount = state.facts.size,
                incomingCount = state.inbox.size,
                isBusy = state.busyAction == "build-tree",
                onRebuild = model::rebuildTree,
            )
            3 -> FilesTab(
                files = state.files,
                uploading = state.uploadingFile,
                onUploadClick = { upload.launch(arrayOf("*/*")) },
                onRefreshStatus = model::refreshFileStatus,
            )
            4 -> OpenLoopsTab(
                loops = openLoops,
                onDone = model::loopMarkDone,
                onSnooze = model::loopSnooze,
                onDismiss = model::loopDismiss,
            )
            // approvedCount comes from the summary, not from the loaded facts list. A category tap
            // sets the filter before switching to the facts tab, so the first facts frame is
            // already filtered.
            6 -> MemoryOverview(
                facts = state.facts,
                approvedCount = state.summary.total,
                pendingCount = state.inbox.size,
                fileCount = state.files.size,
                linkCount = state.sharedLinks.size,
                isRefreshing = state.loading,
                onOpenInbox = { section = 1 },
                onOpenCategory = { group -> category = group; section = 0 },
                onOpenDialogs = { section = 0 },
                onOpenFiles = { section = 3 },
                onOpenLinks = { section = 5 },
                onHowItWorks = { howItWorks = true },
            )
            // Both buttons set a status by key, ACCEPTED or DECLINED.
            7 -> IntegrationsTab(
                items = integrations,
                onAccept = { key -> model.setIntegrationStatus(key, IntegrationStatus.ACCEPTED) },
                onDecline = { key -> model.setIntegrationStatus(key, IntegrationStatus.DECLINED) },
            )
            else -> {
                // The empty message sits above an empty list, as in the facts tab.
                if (state.sharedLinks.isEmpty()) {
                    MemoryEmptyState(subtitle = "Общих ссылок на чаты нет")
                }
                // Built once per composition with the link callbacks, then invoked for each index
                // inside the list's item scope. Open sends ACTION_VIEW for the url, copy puts the
                // url on the clipboard, and share wraps a plain-text ACTION_SEND in a chooser with
                // no title.
                val item = SharedLinkItem(
                    items = state.sharedLinks,
                    onOpen = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) },
                    onCopy = { clipboard.setText(AnnotatedString(it.url)) },
                    onShare = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it.url)
                        context.startActivity(Intent.createChooser(send, null))
                    },
                    onRevoke = { revoking = it },
                    busyAction = state.busyAction,
                )
                LazyColumn(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keyed by sessionId, the same id that revoke sends.
                    items(state.sharedLinks.size, key = { state.sharedLinks[it].sessionId }) { index -> item(this, index) }
                }
            }
        }
    }

    // One dialog serves both adding and editing, and editor decides which. Saving or dismissing
    // clears both flags, so the dialog never reopens with stale input.
    if (adding || editor != null) {
        FactEditorDialog(
            fact = editor,
            onDismiss = { adding = false; editor = null },
            onSave = { text, category ->
                val edited = editor
                if (edited == null) model.add(text, category) else model.updateFact(edited.id, text, category)
                adding = false
                editor = null
            },
        )
    }
    // Confirm clears the flag before calling delete, so the dialog closes even while the call is
    // running. Dismiss only clears it.
    deleting?.let { id ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = deleteConfirmText,
            text = deleteWarningText,
            confirmButton = { TextButton(onClick = { deleting = null; model.delete(id) }, content = textButtonDelete) },
            dismissButton = { TextButton(onClick = { deleting = null }, content = cancelTextButton) },
        )
    }
    // Information only: closing the dialog only resets the flag.
    if (howItWorks) {
        AlertDialog(
            onDismissRequest = { howItWorks = false },
            title = howMemoryWorksTitle,
            text = fentatroInfoText,
            confirmButton = { TextButton(onClick = { howItWorks = false }, content = understoodButton) },
        )
    }
    // Revocation sends only the link's sessionId. Cancel leaves the link untouched.
    revoking?.let { link ->
        AlertDialog(
            onDismissRequest = { revoking = null },
            title = revokeLinkQuestion,
            text = chatLinkNote,
            confirmButton = {
                TextButton(onClick = { revoking = null; model.revokeSharedLink(link.sessionId) }, content = textButtonRedDecline)
            },
            dismissButton = { TextButton(onClick = { revoking = null }, content = cancelTextButtonDialog) },
        )
    }
}

/** Adds a fact when [fact] is null, else edits it; the category is one of [MemoryCategoryGroup]. */
@Composable
private fun FactEditorDialog(fact: MemoryFact?, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // Keyed on the fact, so opening the dialog for another fact resets the text. A new fact starts
    // empty.
    var text by remember(fact) { mutableStateOf(fact?.fact.orEmpty()) }
    // For a new fact the starting group is whatever memoryCategoryGroup returns for null.
    var group by remember(fact) { mutableStateOf(memoryCategoryGroup(fact?.category)) }
    // Save sends the trimmed text and is disabled while the text is blank. It keeps the fact's raw
    // category when that category still falls in the chosen group; otherwise it sends the chosen
    // group's enum name in lowercase. So a "people" fact left in its group keeps "people", while
    // moving it sends the new group's lowercased name.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (fact == null) "Новый факт" else "Изменить факт") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth())
                // One row per group, in enum order. Tapping either the row or the radio button
                // selects it.
                MemoryCategoryGroup.entries.forEach { option ->
                    Row(
                        modifier = Modifier.clickable { group = option },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = group == option, onClick = { group = option })
                        Text(option.title)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(text.trim(), fact?.category?.takeIf { memoryCategoryGroup(it) == group } ?: group.name.lowercase()) },
                enabled = text.isNotBlank(),
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelTextButton) },
        properties = TextFieldDialogProperties,
    )
}

/** One fact of the facts tab; [highlighted] marks the fact the screen was opened for. */
@Composable
internal fun FactRow(
    fact: MemoryFact,
    highlighted: Boolean,
    modifier: Modifier,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = LocalErmColors.current
    // The border turns to the accent color only for the highlighted fact. Clip follows background
    // and border, so it only affects the padded content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(16.dp))
            .border(1.dp, if (highlighted) colors.accent else colors.line, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text take the leftover width, which keeps both buttons at the end of
        // the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(fact.displayText, color = colors.ink, fontSize = 14.sp)
            // Shows the group title rather than the raw category.
            Text(localizeFactCategory(fact.category), color = colors.inkMute, fontSize = 10.sp)
        }
        IconButton(onClick = onEdit, content = editIcon)
        IconButton(onClick = onDelete, content = deleteIcon)
    }
}

@Composable
internal fun EmptyInboxContent() {
    // Placeholder for an inbox with nothing awaiting confirmation.
    MemoryEmptyState(subtitle = "Новые факты из диалогов появятся здесь до вашего подтверждения")
}

@Composable
internal fun AcceptIcon() {
    // The content description is read by accessibility services. The tint is the accent foreground
    // color.
    Icon(Icons.Outlined.Check, "Принять", Modifier.size(18.dp), LocalErmColors.current.accentForeground)
}

@Composable
internal fun RejectIcon() {
    // Tinted red to mark rejection.
    Icon(Icons.Outlined.Close, "Отклонить", Modifier.size(18.dp), LocalErmColors.current.red)
}

/** Small square button of the shared-link row. */
@Composable
internal fun SmallIconButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    // Clip comes before clickable, so the touch ripple stays inside the rounded 34 dp square.
    Box(
        modifier = Modifier
            .size(34.dp)
            .background(LocalErmColors.current.chip, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/** The title of the group the category falls into, e.g. "people" gives "Люди". */
internal fun localizeFactCategory(category: String): String = memoryCategoryGroup(category).title

/** Russian plural form: 1 факт, 2 факта, 5 фактов, 21 факт. */
internal fun ruPlural(count: Int, one: String, few: String, many: String): String {
    // abs lets negative counts take the same forms. Keeping only the last two digits makes 112
    // behave like 12.
    val n = kotlin.math.abs(count) % 100
    return when {
        // Checked first because 11 to 14 end in 1 to 4 but still take the many form, e.g. 12 gives
        // фактов.
        n in 11..14 -> many
        // 21 gives n = 21, which is not a teen and ends in 1, so it takes one: 21 факт.
        n % 10 == 1 -> one
        // 23 gives few: 23 факта. 5 and 0 fall to many.
        n % 10 in 2..4 -> few
        else -> many
    }
}

/** Date of a shared link's expiry, in the device's locale. */
internal fun formatSharedLinkDate(epochMillis: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(epochMillis))
