package com.fentatro.app.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.IntentRouter
import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.ui.sessions.SearchScreen
import com.fentatro.app.ui.sessions.SessionListPresentation
import com.fentatro.app.ui.sessions.SessionListScreen
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.ActionStateCard
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.ActionStatePresentation
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.domain.models.ChatMessage

/**
 * LocalErmColors is read inside the lambda, so the colour follows whatever theme is current where
 * the label is composed.
 */
private val AgreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Согласиться и продолжить",
        color = LocalErmColors.current.accentForeground
    )
}

private val NotNowButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Не сейчас", color = LocalErmColors.current.inkSoft)
}

/**
 * AnimatedVisibilityScope receiver, so this is content for AnimatedVisibility. The title and
 * detail are fixed text.
 */
private val OfflineActionStateCard: @Composable AnimatedVisibilityScope.() -> Unit = {
    ActionStateCard(
        ActionStatePresentation(
            kind = ActionStateKind.Offline,
            title = "Нет соединения",
            message = "Черновик сохранён"
        ),
        Modifier.fillMaxWidth(),
        true,
        false
    )
}

/**
 * Unlike the other icons in this file, this one has its own accessible description.
 */
private val RemoveLinkIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        contentDescription = "Удалить прикреплённую ссылку",
        tint = LocalErmColors.current.inkSoft
    )
}

private val PageAddressLabel: @Composable () -> Unit = { Text("Адрес страницы") }

private val ExampleUrlText: @Composable () -> Unit = { Text("https://example.com") }

/**
 * Same text and style as ReportCancelLabel in AiResponseReportDialog.kt.
 */
private val CancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The caller supplies the tint. Both this icon and AutoAwesomeIcon draw at 19.dp, so they match in
 * size.
 */
private val GlobeIcon: @Composable (Color) -> Unit = { tint ->
    FlowLineIcon(FlowIconKind.Globe, tint, Modifier.size(19.dp))
}

private val AutoAwesomeIcon: @Composable (Color) -> Unit = { tint ->
    Icon(
        Icons.Outlined.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(19.dp),
        tint = tint
    )
}

/**
 * The chat: header with the chat list drawer, pinned messages, the message list, and the
 * composer with attachments (camera, gallery, files, link), web search and detailed modes, voice
 * input and send. An empty message is never sent.
 */
@Composable
fun ChatScreen(
    sessionId: String?,
    preset: String?,
    launchAction: IntentRouter.ComposerLaunchAction? = null,
    launchAgentContext: AgentChatContext? = null,
    embedded: Boolean = false,
    bottomBarVisible: Boolean = true,
    windowGeometryStable: () -> Boolean = { true },
    showTopBar: Boolean = true,
    topBarVisible: Boolean = true,
    bottomHazeVisibility: () -> Float = { 0f },
    onOpenSession: (String) -> Unit = {},
    onOpenParentSession: (String) -> Unit = {},
    onNewChatInProject: (String) -> Unit = {},
    onOpenProject: (String) -> Unit = {},
    onOpenFentatro: () -> Unit = {},
    onOpenMemory: () -> Unit = {},
    onOpenMemoryFact: (String) -> Unit = {},
    onOpenCourse: (String) -> Unit = {},
    viewModel: ChatViewModel,
) {
    val colors = LocalErmColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    var searchOpen by remember { mutableStateOf(false) }
    var draft by rememberSaveable(sessionId) { mutableStateOf(preset.orEmpty()) }
    var attachMenuOpen by remember { mutableStateOf(false) }
    var linkDialogOpen by remember { mutableStateOf(false) }
    var linkDraft by remember { mutableStateOf("") }
    var pdfRequest by remember { mutableStateOf<ChatPdfViewerRequest?>(null) }
    var pinnedIndex by remember(state.sessionId) { mutableIntStateOf(0) }
    var voiceStartRequest by remember { mutableIntStateOf(0) }
    val voiceLevel = remember { mutableFloatStateOf(0f) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()

    LaunchedEffect(sessionId, launchAgentContext) {
        viewModel.openSession(sessionId, launchAgentContext)
    }
    // A draft the view model puts into the composer (an edit to send in a new branch) replaces the typed one.
    LaunchedEffect(state.draft) {
        if (state.draft.isNotEmpty()) draft = state.draft
    }
    // The confirmations of pinning, reporting and the like.
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(state.feedback) {
        state.feedback?.let { feedback ->
            showChatFeedback(snackbarHostState, feedback)
            viewModel.clearFeedback()
        }
    }

    // Launchers for the attachment sources and the microphone permission.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri
        if (saved && uri != null) viewModel.attachImage(uri)
    }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.attachImage(uri)
    }
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.attachDocument(uri)
    }
    val microphoneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            voiceStartRequest += 1
        } else {
            Toast.makeText(context, "Нет доступа к микрофону", Toast.LENGTH_SHORT).show()
        }
    }
    val openCamera = {
        val directory = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File(directory, "photo-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        cameraUri = uri
        cameraLauncher.launch(uri)
    }
    val openGallery = {
        galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    val openDocuments = { documentLauncher.launch(arrayOf("*/*")) }
    val requestVoice = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            voiceStartRequest += 1
        } else {
            microphoneLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    LaunchedEffect(launchAction) {
        when (launchAction) {
            IntentRouter.ComposerLaunchAction.Focus -> focusRequester.requestFocus()
            IntentRouter.ComposerLaunchAction.Camera -> openCamera()
            IntentRouter.ComposerLaunchAction.Gallery -> openGallery()
            IntentRouter.ComposerLaunchAction.File -> openDocuments()
            IntentRouter.ComposerLaunchAction.Link -> linkDialogOpen = true
            IntentRouter.ComposerLaunchAction.Voice -> requestVoice()
            null -> Unit
        }
    }

    val sendDraft = {
        // The composer sends only a non-blank message; the view model gets the trimmed text.
        val text = draft.trim()
        if (text.isNotEmpty() && !state.sending) {
            viewModel.sendPreset(text)
            draft = ""
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                ModalDrawerSheet {
                    // The chat list is composed only while the drawer is open or moving.
                    if (drawerState.currentValue != DrawerValue.Closed || drawerState.targetValue != DrawerValue.Closed) {
                        SessionListScreen(
                            currentSessionId = state.sessionId,
                            onOpenSession = { openedSessionId ->
                                scope.launch { drawerState.close() }
                                onOpenSession(openedSessionId)
                            },
                            onOpenSearch = {
                                scope.launch { drawerState.close() }
                                searchOpen = true
                            },
                            presentation = SessionListPresentation.Popup,
                        )
                    }
                }
            },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.bg)
                    .imePadding()
                    // Room for the floating tab dock, as FentatroScreen leaves it.
                    .padding(bottom = if (bottomBarVisible) 96.dp else 0.dp),
            ) {
                if (showTopBar && topBarVisible) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(
                            onClick = { scope.launch { drawerState.open() } },
                            modifier = Modifier.semantics { contentDescription = "Список чатов" },
                        ) {
                            FlowLineIcon(FlowIconKind.Sidebar, colors.ink, Modifier.size(22.dp))
                        }
                        Text(
                            text = state.title,
                            modifier = Modifier.weight(1f),
                            color = colors.ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        state.projectId?.let { projectId ->
                            TextButton(onClick = { onOpenProject(projectId) }) { Text(state.projectName ?: "Проект") }
                        }
                        IconButton(
                            onClick = {
                                val projectId = state.projectId
                                if (projectId != null) onNewChatInProject(projectId) else viewModel.openSession(null, null)
                            },
                            modifier = Modifier.semantics { contentDescription = "Новый чат" },
                        ) {
                            FlowLineIcon(FlowIconKind.Chat, colors.ink, Modifier.size(22.dp))
                        }
                    }
                }
                state.agentContext?.let { agentContext ->
                    Box(Modifier.padding(horizontal = 12.dp)) {
                        AgentChatContextPanel(agentContext, memoryCount = null, onMemoryClick = onOpenMemory)
                    }
                }
                val pinned = state.messages.filter { it.pinned }
                if (pinned.isNotEmpty()) {
                    val index = pinnedIndex.coerceIn(0, pinned.lastIndex)
                    PinnedMessageShelf(
                        messages = pinned,
                        selection = PinnedMessageShelfSelection(pinned[index].id, index, pinned.size),
                        onSelectMessage = { messageId -> pinnedIndex = pinned.indexOfFirst { it.id == messageId }.coerceAtLeast(0) },
                        onNavigateToMessage = { messageId ->
                            val position = state.messages.indexOfFirst { it.id == messageId }
                            if (position >= 0) scope.launch { listState.animateScrollToItem(position) }
                        },
                        onUnpinCurrent = viewModel::toggleMessagePinned,
                        onUnpinAll = viewModel::unpinAllMessages,
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
                AnimatedVisibility(visible = !state.networkAvailable, content = OfflineActionStateCard)
                val displaySnapshot = remember(state.messages) { chatDisplaySnapshot(state.messages) }
                val activeMediaMessageId = state.mediaGenerationProgressByMessage.keys.firstOrNull()
                val mediaProgress = remember(state.mediaGenerationProgressByMessage, activeMediaMessageId) {
                    derivedStateOf { activeMediaMessageId?.let { state.mediaGenerationProgressByMessage[it] } }
                }
                Box(modifier = Modifier.weight(1f).testTag("chat-messages")) {
                    ChatMessageLazyColumn(
                        listState = listState,
                        displaySnapshot = displaySnapshot,
                        activeMediaMessageId = activeMediaMessageId,
                        activeDigestRequest = displaySnapshot.activeAssistantMessageId?.let { displaySnapshot.newsRequestTextByAssistantMessageId[it] },
                        mediaGenerationProgressState = mediaProgress,
                        showWelcome = state.messages.isEmpty(),
                        privateMode = state.privateModeEnabled,
                        hideNewChatWelcome = false,
                        agentContext = state.agentContext,
                        todayEpochDay = LocalDate.now().toEpochDay(),
                        dateZone = ZoneId.systemDefault(),
                        sending = state.sending,
                        toolStatuses = state.toolStatuses,
                        webSearchPanels = state.webSearchPanels,
                        aiResponseRatings = state.aiResponseRatings,
                        errorMessage = state.error,
                        canRetry = state.retryAvailable,
                        canContinue = false,
                        bottomPadding = 16.dp,
                        responseReserveHeight = 0.dp,
                        listResetKey = state.sessionId,
                        branchOrigin = state.branchOrigin,
                        onOpenBranchParent = onOpenParentSession,
                        onOpenStudyCourse = { message, course -> viewModel.openStudyCourse(message, course, onOpenCourse) },
                        onOpenDocumentAttachment = { document ->
                            if (document.typeLabel.equals("PDF", ignoreCase = true)) {
                                pdfRequest = ChatPdfViewerRequest(document.fileId, document.fullFilename, sourceUrl = document.sourceUrl)
                            } else {
                                scope.launch {
                                    openChatFileWithFeedback(context, document.fileId, document.fullFilename, document.sourceUrl, document.typeLabel)
                                }
                            }
                        },
                        onOpenPdfCitation = { citation -> pdfRequest = chatPdfViewerRequest(citation) },
                        viewModel = viewModel,
                    )
                }
                LaunchedEffect(state.messages.size) {
                    if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.lastIndex)
                }
                if (state.messages.isEmpty() && state.agentContext == null) {
                    Box(Modifier.padding(horizontal = 12.dp)) {
                        CapabilitiesCarousel(onCapabilityClick = { prompt -> draft = prompt })
                    }
                }
                ComposerAttachmentStrip(state, viewModel)
                state.urlAttachment?.let { url ->
                    InputChip(
                        selected = false,
                        onClick = { linkDraft = url; linkDialogOpen = true },
                        label = { Text(url, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingIcon = {
                            IconButton(onClick = { viewModel.setUrlAttachment(null) }, content = RemoveLinkIcon)
                        },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                        .background(colors.card, RoundedCornerShape(24.dp))
                        .padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box {
                        IconButton(
                            onClick = { attachMenuOpen = true },
                            enabled = !state.privateModeLocked,
                            modifier = Modifier.semantics { contentDescription = "Прикрепить" },
                        ) {
                            FlowLineIcon(FlowIconKind.Paperclip, colors.inkSoft, Modifier.size(20.dp))
                        }
                        DropdownMenu(expanded = attachMenuOpen, onDismissRequest = { attachMenuOpen = false }) {
                            DropdownMenuItem(text = { Text("Камера") }, onClick = { attachMenuOpen = false; openCamera() })
                            DropdownMenuItem(text = { Text("Галерея") }, onClick = { attachMenuOpen = false; openGallery() })
                            DropdownMenuItem(text = { Text("Файл") }, onClick = { attachMenuOpen = false; openDocuments() })
                            DropdownMenuItem(text = { Text("Ссылка") }, onClick = { attachMenuOpen = false; linkDialogOpen = true })
                        }
                    }
                    IconButton(
                        onClick = { viewModel.setWebSearchEnabled(!state.webSearchEnabled) },
                        modifier = Modifier.semantics {
                            contentDescription = if (state.webSearchEnabled) "Выключить поиск в интернете" else "Включить поиск в интернете"
                        },
                    ) {
                        GlobeIcon(if (state.webSearchEnabled) colors.accentForeground else colors.inkMute)
                    }
                    IconButton(
                        onClick = { viewModel.setDetailedAnswerEnabled(!state.detailedAnswerEnabled) },
                        modifier = Modifier.semantics {
                            contentDescription = if (state.detailedAnswerEnabled) "Выключить подробный ответ" else "Включить подробный ответ"
                        },
                    ) {
                        AutoAwesomeIcon(if (state.detailedAnswerEnabled) colors.accentForeground else colors.inkMute)
                    }
                    TextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester)
                            .testTag("chat-composer"),
                        placeholder = { Text("Сообщение") },
                        maxLines = 6,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            focusedTextColor = colors.ink,
                            unfocusedTextColor = colors.ink,
                        ),
                    )
                    if (state.sending) {
                        IconButton(
                            onClick = viewModel::stopGenerating,
                            modifier = Modifier.semantics { contentDescription = "Остановить" }.testTag("chat-stop"),
                        ) {
                            FlowLineIcon(FlowIconKind.Stop, colors.ink, Modifier.size(20.dp))
                        }
                    } else {
                        if (draft.isBlank()) {
                            VoiceInputButton(
                                onTranscript = { transcript -> draft = (draft.trimEnd() + " " + transcript).trim() },
                                voiceLevel = voiceLevel,
                                onStartRequested = requestVoice,
                                onStartRequestConsumed = {},
                                startRequest = voiceStartRequest,
                                privateMode = state.privateModeEnabled,
                            )
                        }
                        IconButton(
                            onClick = sendDraft,
                            modifier = Modifier.semantics { contentDescription = "Отправить" }.testTag("chat-send"),
                        ) {
                            FlowLineIcon(
                                FlowIconKind.ArrowUp,
                                if (draft.isBlank()) colors.inkMute else colors.accentForeground,
                                Modifier.size(20.dp),
                            )
                        }
                    }
                }
            }
        }

        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = if (bottomBarVisible) 168.dp else 72.dp),
        )

        if (searchOpen) {
            SearchScreen(
                onBack = { searchOpen = false },
                onOpen = { openedSessionId ->
                    searchOpen = false
                    onOpenSession(openedSessionId)
                },
            )
        }
    }

    if (linkDialogOpen) {
        AlertDialog(
            onDismissRequest = { linkDialogOpen = false },
            title = { Text("Ссылка") },
            text = {
                OutlinedTextField(
                    value = linkDraft,
                    onValueChange = { linkDraft = it },
                    label = PageAddressLabel,
                    placeholder = ExampleUrlText,
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.setUrlAttachment(linkDraft.trim().ifBlank { null })
                        linkDialogOpen = false
                        linkDraft = ""
                    },
                ) { Text("Прикрепить") }
            },
            dismissButton = {
                TextButton(onClick = { linkDialogOpen = false }, content = CancelLabel)
            },
        )
    }

    state.aiResponseReportTarget?.let { target ->
        AiResponseReportDialog(
            target = target,
            isSubmitting = state.aiResponseReportSubmitting,
            error = state.aiResponseReportError,
            onDismiss = viewModel::dismissAiResponseReport,
            onSubmit = { reason, details -> viewModel.submitAiResponseReport(reason, details) },
        )
    }

    pdfRequest?.let { request ->
        ChatPdfViewerDialog(request = request, onDismiss = { pdfRequest = null })
    }
}

/**
 * The list snapshot of the visible messages, as the message list reads it.
 */
internal fun chatDisplaySnapshot(messages: List<ChatMessage>): ChatDisplaySnapshot =
    buildChatDisplaySnapshot(
        messages = messages,
        stableMessage = { it },
        emptyContentCopy = { message -> message.copy(content = "") },
    )
