/*
 * Builds the chat screen as one composable that reads ChatViewModel's state flow and passes user
 * actions back to view model methods. Screen-only state lives in remember and rememberSaveable
 * slots: composer text, open dialogs and panels, the pinned index and jump highlights.
 * LaunchedEffect blocks keyed on state fields connect the two sides: they open a session, copy
 * view-model drafts into the composer, show feedback and start link sharing. A
 * VoiceConversationController, remembered per lifecycle owner, is fed chat state, callbacks and
 * lifecycle events. Activity result launchers cover the camera, gallery, files, and the microphone
 * and calendar permissions, and the top-level lambdas are fixed slot contents.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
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
import androidx.compose.material.icons.outlined.Share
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
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.domain.models.ChatMessage
import kotlin.reflect.KProperty

/**
 * Confirm-button content of the calendar disclosure dialog; the colour is read from LocalErmColors
 * each time the lambda composes, so it follows the current theme.
 */
private val AgreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Согласиться и продолжить",
        color = LocalErmColors.current.accentForeground
    )
}

/**
 * Dismiss-button content of the same calendar dialog, in the softer ink colour.
 */
private val NotNowButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Не сейчас", color = LocalErmColors.current.inkSoft)
}

/**
 * AnimatedVisibility content shown while state.networkAvailable is false; the two trailing
 * Booleans are passed to ActionStateCard by position.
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
 * Trailing icon of the attached-link chip; the IconButton around it clears the URL attachment in
 * the view model.
 */
private val RemoveLinkIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        contentDescription = "Удалить прикреплённую ссылку",
        tint = LocalErmColors.current.inkSoft
    )
}

/**
 * Label of the link dialog's address field.
 */
private val PageAddressLabel: @Composable () -> Unit = { Text("Адрес страницы") }

/**
 * Placeholder of the same field, shown while it is empty.
 */
private val ExampleUrlText: @Composable () -> Unit = { Text("https://example.com") }

/**
 * Dismiss-button content of the link dialog.
 */
private val CancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Takes the tint as a parameter so the web-search button can colour it by state: the accent colour
 * when enabled, muted otherwise.
 */
private val GlobeIcon: @Composable (Color) -> Unit = { tint ->
    FlowLineIcon(FlowIconKind.Globe, tint, Modifier.size(19.dp))
}

/**
 * Icon of the detailed-answer toggle, tinted the same way as the globe icon.
 */
private val AutoAwesomeIcon: @Composable (Color) -> Unit = { tint ->
    Icon(
        Icons.Outlined.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(19.dp),
        tint = tint
    )
}

/**
 * The chat: header with the chat list drawer, the conversation map behind the title, and the
 * shared link or the private indicator; pinned messages, the message list, and the composer with
 * private mode (until the first message), attachments (camera, gallery, files, link, a pasted
 * image), web search and detailed modes, voice input, and send or the voice conversation. An empty
 * message is never sent; offline the text stays as the saved draft.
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
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The drawer starts closed; the sidebar button opens it, and each action inside the chat list
    // closes it.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // While true, SearchScreen covers the chat, and Back closes it.
    var searchOpen by remember { mutableStateOf(false) }
    // The composer's text lives in a TextFieldState, the form of text field that can receive a pasted image.
    val draftState = rememberSaveable(sessionId, saver = TextFieldState.Saver) { TextFieldState(preset.orEmpty()) }
    // Reads and writes the field as a String through the operator delegates at the end of the
    // file; a write equal to the current text changes nothing.
    var draft by draftState
    var attachMenuOpen by remember { mutableStateOf(false) }
    var linkDialogOpen by remember { mutableStateOf(false) }
    // Text being typed in the link dialog; tapping the existing link chip prefills it, and
    // confirming clears it.
    var linkDraft by remember { mutableStateOf("") }
    // A non-null request opens ChatPdfViewerDialog at the end of the screen; dismissing it sets
    // this back to null.
    var pdfRequest by remember { mutableStateOf<ChatPdfViewerRequest?>(null) }
    // Keyed on the view model's session id, so switching chats starts at the first pinned message;
    // the index is clamped where it is read, because unpinning can shrink the list.
    var pinnedIndex by remember(state.sessionId) { mutableIntStateOf(0) }
    // Also reset per session, so the memory facts panel starts closed in each chat.
    var memoryPanelOpen by remember(state.sessionId) { mutableStateOf(false) }
    // A counter rather than a Boolean: each granted voice request adds one, giving
    // VoiceInputButton a new startRequest value even when voice input was started before.
    var voiceStartRequest by remember { mutableIntStateOf(0) }
    // Shared with VoiceInputButton as a MutableFloatState, so the level it writes can be read
    // without passing a new value down.
    val voiceLevel = remember { mutableFloatStateOf(0f) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Kept as a MutableState object rather than a delegate, because clearChatJumpPanel receives it
    // and the title click writes it.
    val centerPanel = remember { mutableStateOf(ChatCenterPanel.None) }
    // Passed together with centerPanel to clearChatJumpPanel; the effect below turns a pending
    // value into jumpHighlight only once the panel reads None.
    val deferredJumpHighlight = remember { mutableStateOf<DeferredChatJumpHighlight?>(null) }
    var jumpHighlight by remember { mutableStateOf<ChatJumpHighlight?>(null) }
    // Navigator search text and mode; both are reset when the navigator closes, jumps or starts a
    // new conversation.
    var navigatorQuery by remember { mutableStateOf("") }
    var navigatorSearchMode by remember { mutableStateOf(false) }
    val reduceAnimations = LocalReduceAnimations.current
    // Converts CHAT_JUMP_LANDING_DISTANCE_DP to pixels for the current density, for the
    // navigator's jump scroll.
    val jumpLandingDistancePx = with(LocalDensity.current) { CHAT_JUMP_LANDING_DISTANCE_DP.dp.roundToPx() }

    LaunchedEffect(sessionId, launchAgentContext) {
        // A new chat that has got its id stays when the screen comes back (from the trainer, memory, or recreated);
        // after the process was killed, the chat it showed is opened again.
        if (sessionId != null || viewModel.state.value.sessionId == null) {
            // Traces: with sessionId "a" the effect opens "a". With a null sessionId and no
            // session in the view model, it opens restoredSessionId, and if that is also null,
            // null goes to openSession, the same call the new-chat button makes. With a null
            // sessionId and a session already present, nothing runs.
            viewModel.openSession(sessionId ?: viewModel.restoredSessionId, launchAgentContext)
            // Cleared after use, so the restored id is opened only once and a later new chat is
            // not turned back into it.
            viewModel.restoredSessionId = null
        }
    }
    // A reply's study course opens the trainer only while the chat is on screen.
    DisposableEffect(viewModel) {
        viewModel.setResponseProgressVisible(true)
        onDispose { viewModel.setResponseProgressVisible(false) }
    }
    // A draft the view model puts into the composer (an edit to send in a new branch) replaces the typed one.
    LaunchedEffect(state.draft) {
        // An empty state.draft leaves the typed text alone. Being keyed on the value, the same
        // non-empty draft twice in a row is applied only once.
        if (state.draft.isNotEmpty()) draft = state.draft
    }
    // The confirmations of pinning, reporting and the like.
    val snackbarHostState = remember { SnackbarHostState() }
    // After the snackbar call, clearFeedback sets feedback to null. That restarts this effect with
    // nothing to show, and a later equal feedback counts as a change again.
    LaunchedEffect(state.feedback) {
        state.feedback?.let { feedback ->
            showChatFeedback(snackbarHostState, feedback)
            viewModel.clearFeedback()
        }
    }

    // The voice conversation: it listens, sends each phrase and speaks the reply, while the screen lives.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The controller is built with the composition's coroutine scope and remembered per lifecycle
    // owner, so a new owner gets a new controller.
    val voiceConversation = remember(lifecycleOwner) { VoiceConversationController(context, scope) }
    // The observer forwards only resume and pause. VoiceConversationDisposable receives the owner,
    // the observer and the controller for the dispose step that this effect must return.
    DisposableEffect(lifecycleOwner, voiceConversation) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> voiceConversation.onLifecycleResumed()
                Lifecycle.Event.ON_PAUSE -> voiceConversation.onLifecyclePaused()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        VoiceConversationDisposable(lifecycleOwner, observer, voiceConversation)
    }
    // Runs after every successful composition, so the controller always holds callbacks bound to
    // the current view model. The two lambdas read viewModel.state.value when called, not the
    // state captured here.
    SideEffect {
        voiceConversation.updateCallbacks(
            onSendTranscript = viewModel::sendVoiceConversationTranscript,
            onStopAssistantResponse = viewModel::stopGenerating,
            currentAssistantIds = {
                viewModel.state.value.messages.filter { it.role == ChatMessage.Role.Assistant }.mapTo(mutableSetOf()) { it.id }
            },
            currentError = { viewModel.state.value.error },
        )
    }
    // Starts as null until the preference flow emits; each new name is passed to the controller by
    // the effect on the next line.
    val preferredVoiceName by viewModel.appPreferences.fentatroVoiceName.collectAsStateWithLifecycle(null)
    LaunchedEffect(preferredVoiceName) { voiceConversation.updatePreferredVoiceName(preferredVoiceName) }
    // The controller is told the messages, sending flag and error again whenever any one of the
    // three changes.
    LaunchedEffect(state.messages, state.sending, state.error) {
        voiceConversation.observeChatState(state.messages, state.sending, state.error)
    }
    LaunchedEffect(state.privateModeEnabled) { voiceConversation.onPrivacyModeChanged(state.privateModeEnabled) }
    LaunchedEffect(state.sessionId) { voiceConversation.onRouteIdentity(state.sessionId) }
    // A phrase the chat did not take comes back into the composer for review.
    LaunchedEffect(voiceConversation.uiState.phase) {
        if (voiceConversation.uiState.phase == VoiceConversationPhase.Reviewing) draft = voiceConversation.uiState.reviewTranscript
    }
    // Every change to the composer text reaches the controller, including the review transcript
    // written just above.
    LaunchedEffect(draft) { voiceConversation.onDraftChanged(draft) }
    // When this presentation is visible, the voice island owns the centre spot, which centerAction
    // takes into account.
    val voicePresentation = voiceConversationIslandPresentation(voiceConversation.uiState)
    // Its value chooses the header's right side (Share or the private indicator) or the composer's
    // privacy button (PrivacyChoice).
    val headerAction = chatHeaderAction(state.privateModeEnabled, state.privateModeLocked)
    // The conversation map is offered only when the chat has messages; with None, the title is not
    // clickable.
    val centerAction = chatCenterIslandAction(
        voiceSurfaceOwnsIsland = voicePresentation.visible,
        // The agent context has its own panel above the messages.
        hasAgentContext = false,
        conversationMapAvailable = state.messages.isNotEmpty(),
        currentPanel = centerPanel.value,
    )
    // A jump from the navigator lights its message once the panel has closed.
    LaunchedEffect(centerPanel.value, deferredJumpHighlight.value) {
        // Example: a jump sets deferred to message m while the panel is open; once centerPanel
        // reads None, jumpHighlight is built for m and the pending value is cleared, so it is
        // applied once.
        val deferred = deferredJumpHighlight.value
        if (centerPanel.value == ChatCenterPanel.None && deferred != null) {
            jumpHighlight = nextChatJumpHighlight(jumpHighlight, deferred.messageId, deferred.searchQuery)
            deferredJumpHighlight.value = null
        }
    }
    // A null link returns early. When the chooser call throws, runCatching drops the error and
    // onSharedLinkShown still runs, so the link is consumed either way.
    LaunchedEffect(state.sharedLinkToShare) {
        val link = state.sharedLinkToShare ?: return@LaunchedEffect
        runCatching {
            startShareChooser(
                context,
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, link.title)
                    .putExtra(Intent.EXTRA_TEXT, link.url),
            )
        }
        viewModel.onSharedLinkShown()
    }

    // Launchers for the attachment sources and the microphone permission.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture reports only whether the image was written; the picture itself is at cameraUri,
    // so a false result or a missing URI attaches nothing.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri
        if (saved && uri != null) viewModel.attachImage(uri)
    }
    // A null URI means the picker was cancelled.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.attachImage(uri)
    }
    // OpenDocument returns null on cancel; a chosen document is attached as a file, not an image.
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.attachDocument(uri)
    }
    // A grant bumps the counter that starts voice input; a denial only shows a toast.
    val microphoneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            voiceStartRequest += 1
        } else {
            Toast.makeText(context, "Нет доступа к микрофону", Toast.LENGTH_SHORT).show()
        }
    }
    // Makes cache/camera (mkdirs is harmless when it exists) and a timestamped JPEG file. It then
    // gets a content URI whose authority, package name plus ".fileprovider", must match the app's
    // FileProvider declaration. The URI is stored before launching so the result callback can read
    // it.
    val takePicture = {
        val directory = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File(directory, "photo-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        cameraUri = uri
        cameraLauncher.launch(uri)
    }
    // The manifest declares CAMERA (the web-pair scanner), so the system's capture needs the grant first.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            takePicture()
        } else {
            Toast.makeText(context, "Нет доступа к камере", Toast.LENGTH_SHORT).show()
        }
    }
    // Holding the permission takes the picture at once; otherwise the permission launcher asks and
    // takes it on grant.
    val openCamera = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePicture()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // ImageOnly limits the system picker to images.
    val openGallery = {
        galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    val openDocuments = { documentLauncher.launch(arrayOf("*/*")) }
    // Holding RECORD_AUDIO starts voice input by bumping the counter; otherwise the microphone
    // launcher asks first.
    val requestVoice = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            voiceStartRequest += 1
        } else {
            microphoneLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // A calendar or reminders tool call that the calendar consent does not yet allow asks for it
    // here; the answer lets the held calls go on.
    var answeredCalendarRequestId by rememberSaveable { mutableIntStateOf(0) }
    // The launcher's result goes back to the view model as a Boolean, while the dialog's "not now"
    // path passes null instead.
    val calendarPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        viewModel.onCalendarPermissionResult(result.containsKey(Manifest.permission.WRITE_CALENDAR))
    }
    // A separate launcher from the dictation one, because this grant goes to the voice
    // conversation controller and not to the start counter.
    val conversationMicrophoneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        voiceConversation.onMicrophonePermissionResult(granted)
    }
    // The permission and private mode are read when the toggle is pressed; the controller calls
    // the given lambda when it needs to ask for the microphone.
    val toggleVoiceConversation = {
        voiceConversation.toggle(
            microphonePermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
            privateMode = state.privateModeEnabled,
            requestMicrophonePermission = { conversationMicrophoneLauncher.launch(Manifest.permission.RECORD_AUDIO) },
        )
    }
    // Runs once per distinct launchAction, after the first composition, when the focus requester
    // is already attached to the composer; null does nothing.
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

    // A reviewed voice transcript is sent through the controller first and empties the composer;
    // only when the controller does not take it does the typed path apply.
    val sendDraft = {
        // The composer sends a non-blank message or its attachments alone, as the send button offers;
        // the view model gets the trimmed text.
        val text = draft.trim()
        if (voiceConversation.sendReviewedDraft()) {
            draft = ""
        } else if ((text.isNotEmpty() || state.composerAttachments().isNotEmpty()) && !state.sending) {
            viewModel.sendPreset(text)
            // Offline the text stays: the view model keeps it as the saved draft.
            if (state.networkAvailable) draft = ""
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                // Given the drawer's state, the sheet closes it on Back.
                ModalDrawerSheet(drawerState) {
                    // The chat list is composed only while the drawer is open or moving.
                    if (drawerState.currentValue != DrawerValue.Closed || drawerState.targetValue != DrawerValue.Closed) {
                        // Each callback starts closing the drawer in a coroutine without waiting
                        // for it, then navigates or opens search at once.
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
                            onOpenProject = { projectId ->
                                scope.launch { drawerState.close() }
                                onOpenProject(projectId)
                            },
                            presentation = SessionListPresentation.Popup,
                        )
                    }
                }
            },
        ) {
            // imePadding keeps the composer above the keyboard; the bottom padding is removed when
            // the tab dock is hidden.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.bg)
                    .imePadding()
                    // Room for the floating tab dock, as FentatroScreen leaves it.
                    .padding(bottom = if (bottomBarVisible) 96.dp else 0.dp),
            ) {
                // The header is composed only when the host wants a top bar and it is currently
                // visible.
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
                        // Tapping the title flips the centre panel for the current action; while
                        // the action is None, the click is disabled.
                        Text(
                            text = state.title,
                            modifier = Modifier
                                .weight(1f)
                                .clickable(enabled = centerAction != ChatCenterIslandAction.None, onClickLabel = "Карта диалога") {
                                    centerPanel.value = toggleChatCenterPanel(centerPanel.value, centerAction)
                                },
                            color = colors.ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Shown only for chats in a project, falling back to a generic label when
                        // the project has no name.
                        state.projectId?.let { projectId ->
                            TextButton(onClick = { onOpenProject(projectId) }) { Text(state.projectName ?: "Проект") }
                        }
                        // While private mode can still be chosen, the choice is in the composer.
                        if (headerAction == ChatHeaderAction.Share && state.sessionId != null) {
                            IconButton(
                                onClick = viewModel::shareChat,
                                enabled = !state.creatingSharedLink && !state.sending,
                                modifier = Modifier.semantics { contentDescription = "Поделиться" },
                            ) {
                                Icon(Icons.Outlined.Share, contentDescription = null, tint = colors.ink, modifier = Modifier.size(20.dp))
                            }
                        } else if (headerAction == ChatHeaderAction.PrivateIndicator) {
                            FlowLineIcon(
                                FlowIconKind.Incognito,
                                colors.accentForeground,
                                Modifier.size(22.dp).semantics { contentDescription = "Приватный чат" },
                            )
                        }
                        // Inside a project, the host makes the new chat; otherwise
                        // openSession(null, null) starts one in this screen.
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
                // memoryCount is null here, so the panel is given no memory count.
                state.agentContext?.let { agentContext ->
                    Box(Modifier.padding(horizontal = 12.dp)) {
                        AgentChatContextPanel(agentContext, memoryCount = null, onMemoryClick = onOpenMemory)
                    }
                }
                // The facts the last reply drew on: the row opens their list, a fact opens in memory.
                latestChatCenterMemoryAffordance(state.messages, state.privateModeEnabled, state.sending, state.error != null)
                    ?.let { affordance ->
                        Column(Modifier.padding(horizontal = 12.dp)) {
                            ChatCenterMemoryRow(affordance.factCount, onMemoryClick = { memoryPanelOpen = !memoryPanelOpen })
                            if (memoryPanelOpen) ChatCenterMemoryPanel(affordance.facts, onOpenMemoryFact)
                        }
                    }
                // Rebuilt only when the messages list changes, and shared by the list, the pinned
                // shelf and the navigator jumps.
                val displaySnapshot = remember(state.messages) { chatDisplaySnapshot(state.messages) }
                // The banner of a private chat and a branch's origin card lie above the messages.
                val leadingItemCount = listOf(state.privateModeEnabled, state.branchOrigin != null).count { it }
                val pinned = state.messages.filter { it.pinned }
                if (pinned.isNotEmpty()) {
                    // pinned is non-empty here, so lastIndex is at least 0; with an index of 2 and
                    // two pinned messages left, the shelf shows index 1.
                    val index = pinnedIndex.coerceIn(0, pinned.lastIndex)
                    PinnedMessageShelf(
                        messages = pinned,
                        selection = PinnedMessageShelfSelection(pinned[index].id, index, pinned.size),
                        onSelectMessage = { messageId -> pinnedIndex = pinned.indexOfFirst { it.id == messageId }.coerceAtLeast(0) },
                        onNavigateToMessage = { messageId ->
                            val position = conversationNavigatorTargetIndex(displaySnapshot.messages, messageId, leadingItemCount)
                            if (position != null) scope.launch { listState.animateScrollToItem(position) }
                        },
                        onUnpinCurrent = viewModel::toggleMessagePinned,
                        onUnpinAll = viewModel::unpinAllMessages,
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
                AnimatedVisibility(visible = !state.networkAvailable, content = OfflineActionStateCard)
                // Only the first key in the map's iteration order counts as the active media
                // generation.
                val activeMediaMessageId = state.mediaGenerationProgressByMessage.keys.firstOrNull()
                // Remembered anew whenever the map or the chosen id changes; the derived state
                // reads that id's progress, or null when no generation runs.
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
                        jumpHighlight = jumpHighlight,
                        viewModel = viewModel,
                    )
                    // Both values must agree: if the action stops being ConversationMap, for
                    // example when the voice island appears, the panel hides even though
                    // centerPanel still holds it.
                    if (centerPanel.value == ChatCenterPanel.ConversationMap && centerAction == ChatCenterIslandAction.ConversationMap) {
                        val navigatorSnapshot = remember(state.messages) { buildConversationNavigatorSnapshot(state.messages) }
                        // Search results are recomputed only when the messages or the query
                        // change.
                        val navigatorResults = remember(state.messages, navigatorQuery) {
                            searchConversationNavigatorMessages(state.messages, navigatorQuery)
                        }
                        val closeNavigator = {
                            centerPanel.value = ChatCenterPanel.None
                            navigatorQuery = ""
                            navigatorSearchMode = false
                        }
                        ConversationNavigatorPanel(
                            snapshot = navigatorSnapshot,
                            searchResults = navigatorResults,
                            searchQuery = navigatorQuery,
                            searchMode = navigatorSearchMode,
                            onSearchQueryChange = { query -> navigatorQuery = query.take(MAX_NAVIGATOR_SEARCH_QUERY_LENGTH) },
                            onSearchModeChange = { navigatorSearchMode = it },
                            onNavigateToMessage = { messageId ->
                                val targetIndex = conversationNavigatorTargetIndex(displaySnapshot.messages, messageId, leadingItemCount)
                                if (targetIndex != null) {
                                    // The query and mode are cleared only after clearChatJumpPanel
                                    // returns, inside the same coroutine.
                                    scope.launch {
                                        clearChatJumpPanel(
                                            listState, messageId, targetIndex, 0, jumpLandingDistancePx, reduceAnimations,
                                            deferredJumpHighlight, centerPanel,
                                        )
                                        navigatorQuery = ""
                                        navigatorSearchMode = false
                                    }
                                }
                            },
                            onClose = closeNavigator,
                            modifier = Modifier.align(Alignment.TopCenter).padding(horizontal = 12.dp, vertical = 8.dp),
                            onNewConversation = {
                                closeNavigator()
                                val projectId = state.projectId
                                if (projectId != null) onNewChatInProject(projectId) else viewModel.openSession(null, null)
                            },
                        )
                    }
                    VoiceConversationIsland(
                        controller = voiceConversation,
                        modifier = Modifier.align(Alignment.TopCenter).padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                    ChatListScroll(
                        listState, state.sessionId, displaySnapshot.messages, state.sending,
                        // While the drawer opens, its target reads Closed for a moment: it still counts as shown while it moves.
                        drawerVisible = drawerState.isAnimationRunning || drawerState.currentValue != DrawerValue.Closed || drawerState.targetValue != DrawerValue.Closed,
                        leadingItemCount = leadingItemCount,
                        reduceAnimations = reduceAnimations,
                    )
                }
                // The server's follow-ups for the last reply, once it has ended.
                val serverSuggestions = state.suggestions.filter { it.id.startsWith("server_") }
                if (!state.sending && serverSuggestions.isNotEmpty()) {
                    // Chips appear only after the reply has ended; a chip's callback goes straight
                    // to sendPreset.
                    FollowUpChipRow(serverSuggestions.map { FollowUpChip(it.title, it.visibleUserText) }, viewModel::sendPreset)
                }
                if (state.messages.isEmpty() && state.agentContext == null) {
                    Box(Modifier.padding(horizontal = 12.dp)) {
                        // A tapped capability only fills the composer, replacing its text; it is
                        // not sent.
                        CapabilitiesCarousel(onCapabilityClick = { prompt -> draft = prompt })
                    }
                }
                ComposerAttachmentStrip(state, viewModel)
                // Tapping the chip reopens the link dialog prefilled with the current URL, so it
                // can be edited.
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
                    // Private mode is chosen before the chat's first message; then the header shows it.
                    if (headerAction == ChatHeaderAction.PrivacyChoice) {
                        IconButton(
                            onClick = { viewModel.setPrivateModeEnabled(!state.privateModeEnabled) },
                            modifier = Modifier.semantics {
                                contentDescription = "Приватный чат"
                                selected = state.privateModeEnabled
                            },
                        ) {
                            FlowLineIcon(
                                FlowIconKind.Incognito,
                                if (state.privateModeEnabled) colors.accentForeground else colors.inkMute,
                                Modifier.size(19.dp),
                            )
                        }
                    }
                    Box {
                        IconButton(
                            onClick = { attachMenuOpen = true },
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
                    // The TextField is bound to draftState directly; the contentReceiver hands
                    // pasted images to attachImage instead of the text field.
                    TextField(
                        state = draftState,
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester)
                            .contentReceiver(ImageContentReceiver(state, viewModel::attachImage, context))
                            .testTag("chat-composer"),
                        placeholder = { Text("Сообщение") },
                        lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 6),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            focusedTextColor = colors.ink,
                            unfocusedTextColor = colors.ink,
                        ),
                    )
                    // The trailing action depends on whether the draft can be sent, on
                    // attachments, and on the upload and send states; Conversation means the
                    // voice-conversation button takes the send button's place.
                    val trailingAction = resolveComposerTrailingAction(
                        hasDraft = composerHasSendableDraft(draft),
                        hasAttachment = state.composerAttachments().isNotEmpty(),
                        uploading = state.uploading,
                        sending = state.sending,
                    )
                    // A second conversation button, always shown as active, appears only when this
                    // check allows it for a running conversation.
                    if (shouldComposeSeparateVoiceConversationButton(false, voiceConversation.uiState.active, trailingAction)) {
                        VoiceConversationButton(
                            onClick = toggleVoiceConversation,
                            isActive = true,
                            contentDescription = voiceConversationActionDescription(voiceConversation.uiState),
                        )
                    }
                    // While a reply is being generated, the stop button replaces dictation and
                    // send; when a voice conversation is active, it may interrupt that
                    // conversation instead.
                    if (state.sending) {
                        IconButton(
                            onClick = {
                                when (resolveComposerStopBehavior(voiceConversation.uiState.active, voiceConversation.uiState.phase)) {
                                    ComposerStopBehavior.StopGeneration -> viewModel.stopGenerating()
                                    ComposerStopBehavior.InterruptVoiceConversation -> toggleVoiceConversation()
                                }
                            },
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
                        // Otherwise the send button calls sendDraft, which itself checks for text
                        // or attachments.
                        if (trailingAction == ComposerTrailingAction.Conversation) {
                            VoiceConversationButton(
                                onClick = toggleVoiceConversation,
                                isActive = voiceConversation.uiState.active,
                                contentDescription = voiceConversationActionDescription(voiceConversation.uiState),
                            )
                        } else {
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
        }

        // Raised above the tab dock when it is visible, and lower otherwise.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = if (bottomBarVisible) 168.dp else 72.dp),
        )

        // Placed last in the Box, so it draws over the chat; the BackHandler closes it before Back
        // reaches the drawer or the screen.
        if (searchOpen) {
            BackHandler { searchOpen = false }
            SearchScreen(
                onBack = { searchOpen = false },
                onOpen = { openedSessionId ->
                    searchOpen = false
                    onOpenSession(openedSessionId)
                },
            )
        }
    }

    // Composed outside the Box as a dialog window; dismissing keeps the typed text, and confirming
    // clears it.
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

    val calendarRequestId = state.calendarPermissionRequestId
    // Example: a request id of 3 that is unanswered shows the dialog; answering stores 3 and hides
    // it until the view model issues another non-zero id.
    if (calendarRequestId != 0 && calendarRequestId != answeredCalendarRequestId) {
        // Dismissing or "not now" marks the request answered and passes null to the view model.
        val notNow = {
            answeredCalendarRequestId = calendarRequestId
            viewModel.onCalendarPermissionResult(null)
        }
        AlertDialog(
            onDismissRequest = notNow,
            title = { Text("Доступ к календарю") },
            text = { Text("Ермолай будет читать события календаря устройства, чтобы показывать встречи и помогать их менять.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        answeredCalendarRequestId = calendarRequestId
                        viewModel.acceptCalendarDisclosure()
                        calendarPermissionLauncher.launch(
                            listOfNotNull(
                                Manifest.permission.READ_CALENDAR,
                                Manifest.permission.WRITE_CALENDAR.takeIf { state.calendarPermissionRequestRequiresWrite },
                            ).toTypedArray(),
                        )
                    },
                    content = AgreeButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = notNow, content = NotNowButtonLabel) },
        )
    }

    // Shown while a report target is set; dismissing and submitting go to the view model, which
    // owns the submitting and error state.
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

/** The composer's text read and written as a plain String. */
private operator fun TextFieldState.getValue(thisRef: Any?, property: KProperty<*>): String = text.toString()

/**
 * Skips equal values, so the cursor and selection are not moved to the end when nothing changed.
 */
private operator fun TextFieldState.setValue(thisRef: Any?, property: KProperty<*>, value: String) {
    if (text.toString() != value) setTextAndPlaceCursorAtEnd(value)
}

/**
 * The voice conversation's island over the messages while a conversation runs: its short status,
 * and the whole status line once tapped open. Back closes it again.
 */
@Composable
private fun VoiceConversationIsland(controller: VoiceConversationController, modifier: Modifier = Modifier) {
    // Reads uiState during composition, so the island recomposes whenever that state changes.
    val colors = LocalErmColors.current
    val state = controller.uiState
    val presentation = voiceConversationIslandPresentation(state)
    // Local to the island: a tap flips it, and Back sets it to false.
    var expanded by remember { mutableStateOf(false) }
    val surface = voiceConversationIslandSurface(presentation, expanded)
    // Registered before the early return, so the handler stays in the composition. It is enabled
    // only when the surface should collapse on Back, and then it takes Back ahead of outer
    // handlers.
    BackHandler(enabled = shouldCollapseVoiceConversationIslandOnBack(surface)) { expanded = false }
    // Hidden draws nothing, although the expanded flag is kept.
    if (surface == VoiceConversationIslandSurface.Hidden) return
    Column(
        modifier = modifier
            .background(colors.card, RoundedCornerShape(24.dp))
            .voiceConversationOverlayGesture(tapEnabled = true) { expanded = !expanded }
            .semantics { contentDescription = voiceIslandAccessibilityStatus(presentation.visualMode) }
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(presentation.status, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The expanded surface adds the full status line under the short one.
        if (surface == VoiceConversationIslandSurface.Expanded) {
            Text(voiceConversationStatus(state), color = colors.inkSoft, fontSize = 13.sp)
        }
    }
}
