/*
 * Holds the chat screen's state in one MutableStateFlow of ChatUiState and turns user actions into
 * state updates and calls on repositories and stores. Those actions include sending, attaching
 * images and documents, branching, rating, sharing and switching private mode. A send builds the
 * user message and an empty assistant message, registers the stream with StreamingCoordinator,
 * writes a recovery checkpoint and collects the repository stream through StreamChunkCollector,
 * which calls back into saveStreamingDelta, commitTerminalDone and finalizeStreamFailure. A
 * failure that already has partial text becomes a PendingResume, which later reads the server
 * history to take over the finished reply. Calendar, reminder and health tool calls wait in
 * concurrent maps until consent, result or deadline. Counters such as attachmentAttemptId and
 * chatContextGeneration let late coroutines tell that their work was overtaken.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.BuildConfig
import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.ChatStreamChunk
import com.fentatro.app.data.api.GenerationJobDto
import com.fentatro.app.data.api.MemoryUsedFact
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.brief.BriefEngineService
import com.fentatro.app.data.brief.ReportBadgeStore
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.data.chat.CHAT_DRAFT_PREFERENCES_NAME
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.chat.ChatResponseProgressStage
import com.fentatro.app.data.chat.ChatResponseProgressStore
import com.fentatro.app.data.chat.PendingChatAttachmentDraft
import com.fentatro.app.data.chat.PendingChatAttachmentRoute
import com.fentatro.app.data.chat.PendingChatAttachmentSaveResult
import com.fentatro.app.data.chat.PendingChatAttachmentState
import com.fentatro.app.data.chat.PendingChatAttachmentStore
import com.fentatro.app.data.chat.PendingChatRecoveryOutcome
import com.fentatro.app.data.chat.PendingChatRecoveryStore
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import com.fentatro.app.data.chat.PendingLocalChatDocumentStore
import com.fentatro.app.data.chat.PendingMediaGeneration
import com.fentatro.app.data.chat.PendingMediaGenerationStore
import com.fentatro.app.data.chat.pendingChatRecoveryAccountHash
import com.fentatro.app.data.chat.putChatDraft
import com.fentatro.app.data.chat.removeChatDraft
import com.fentatro.app.data.features.ChatFeatureKind
import com.fentatro.app.data.features.GeneratedStudyCourse
import com.fentatro.app.data.features.ShieldInputKind
import com.fentatro.app.data.features.chatFeaturePersona
import com.fentatro.app.data.features.chatFeatureRequestText
import com.fentatro.app.data.features.detectChatFeatureIntent
import com.fentatro.app.data.features.inlineStudySourceOrNull
import com.fentatro.app.data.features.shieldInputKindForRequest
import com.fentatro.app.data.integrations.IntegrationSuggestionRepository
import com.fentatro.app.data.learning.StudyRepository
import com.fentatro.app.data.loops.OpenLoopRepository
import com.fentatro.app.data.media.UploadedMediaStore
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.memory.PrivateMemoryUploadTicket
import com.fentatro.app.data.network.NetworkMonitor
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.projects.ProjectRepository
import com.fentatro.app.domain.health.HealthToolHandler
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.GeneratedMediaType
import com.fentatro.app.domain.reminders.RemindersToolHandler
import com.fentatro.app.push.ChatBackgroundNotificationKind
import com.fentatro.app.push.ChatBackgroundNotificationOutcome
import com.fentatro.app.push.ChatBackgroundWorkKind
import com.fentatro.app.push.ChatReplyNotifier
import com.fentatro.app.push.ChatResponseForegroundService
import com.fentatro.app.ui.AppVisibilityMonitor
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.sessions.reconcilerLocalMessages
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.io.InputStream
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Five minutes in milliseconds (300 × 1,000).
 */
const val ATTACHMENT_PROCESSING_MAX_WAIT_MILLIS: Long = 300_000L

/**
 * Fifteen seconds in milliseconds.
 */
const val ATTACHMENT_PROCESSING_POLL_REQUEST_TIMEOUT_MILLIS: Long = 15_000L

/**
 * Five seconds in milliseconds.
 */
const val ATTACHMENT_PROCESSING_QUEUE_SLICE_MILLIS: Long = 5_000L

/**
 * Thirty seconds in milliseconds.
 */
const val ATTACHMENT_PROCESSING_REGISTRATION_GRACE_MILLIS: Long = 30_000L

const val PENDING_DOCUMENT_STAGING_PARALLELISM: Int = 2

private const val PENDING_DOCUMENT_STAGING_RESCUE_POLL_MILLIS = 50L

/**
 * Not tied to any ViewModel's scope, so work launched here outlives a cleared screen. The
 * SupervisorJob keeps one failing child from cancelling its siblings, and Dispatchers.IO suits
 * blocking provider calls.
 */
internal val chatDocumentProviderCancellationScope =
    CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO
    )

private val chatDocumentPermissionCleanupScope =
    CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO
    )

/**
 * Each map key equals the id passed as the first argument to quickCommand, so a lookup by id and
 * the command's own id agree. Most entries give only an id, a label and an icon. The two longer
 * entries also give a title, a QuickCommandBehavior and a multi-line model instruction, and the
 * last one adds a follow-up question too.
 */
private val quickCommandDefinitions: Map<String, QuickCommand> = mapOf(
    "day" to quickCommand("day", "Задачи: что важно сегодня?", FlowIconKind.Alert),
    "day_priorities" to quickCommand("day_priorities", "Задачи: помоги расставить приоритеты", FlowIconKind.Alert),
    "day_close" to quickCommand("day_close", "Задачи: что закрыть до конца дня?", FlowIconKind.Alert),
    "mail" to quickCommand("mail", "Почта: что требует ответа?", FlowIconKind.Mail),
    "mail_connect" to quickCommand("mail_connect", "Почта: чем поможет Gmail?", FlowIconKind.Mail),
    "shopping" to quickCommand("shopping", "Покупки: список на ужин", FlowIconKind.Cart),
    "shopping_tomorrow" to quickCommand("shopping_tomorrow", "Покупки: собери корзину на завтра", FlowIconKind.Cart),
    "calendar" to quickCommand("calendar", "Календарь: что у меня дальше?", FlowIconKind.Calendar),
    "calendar_connect" to quickCommand("calendar_connect", "Календарь: как подключить встречи?", FlowIconKind.Calendar),
    "morning_report" to quickCommand(
        "morning_report",
        "Утренний отчёт",
        FlowIconKind.Weather,
        "Утренний отчёт",
        QuickCommandBehavior.AutoSend,
        "Пользователь нажал quick command morning_report.\n" +
            "Собери утренний отчёт по контракту /api/brief/morning через доступные tools (Gmail, Calendar, Health, погода).\n" +
            "Не выдумывай данные. Если источник не подключён, не останавливайся: собери из доступного и одной строкой скажи, что можно подключить.\n" +
            "Формат: 4 коротких блока — Сегодня, Ответить, Риски, Состояние. В конце один следующий шаг.",
    ),
    "internet" to quickCommand(
        "internet",
        "Проблемы с интернетом",
        FlowIconKind.WifiOff,
        "Помоги с интернетом",
        QuickCommandBehavior.AskFollowUp,
        "Пользователь нажал quick command internet.\n" +
            "Работаешь как первая линия техподдержки интернет-провайдера. Цель — решить проблему пользователя или подготовить тикет в провайдера.\n" +
            "\n" +
            "Не ставь сразу диагноз. Сначала задай уточняющий вопрос:\n" +
            "«Расскажи коротко — интернет совсем пропал, медленно работает, или какой-то конкретный сайт не открывается? И давай уточним: через Wi-Fi или по проводу?»\n" +
            "\n" +
            "Decision tree:\n" +
            "• Совсем пропал → проверить индикаторы роутера (цвет / мигают), перезагрузить роутер на 60 сек. Если Internet/WAN индикатор красный или погас после reboot — проблема на линии провайдера, готовить тикет.\n" +
            "• Медленно → перезагрузка роутера, замер через speedtest.net. Если меньше половины тарифа — тикет.\n" +
            "• Wi-Fi не подключается → если одно устройство — забыть сеть и подключиться заново. Если все — перезагрузить роутер.\n" +
            "• Конкретный сайт не открывается → попробовать через мобильный интернет, сменить DNS на 8.8.8.8.\n" +
            "• Кабельное подключение → проверить целостность Ethernet, попробовать другой LAN порт.\n" +
            "\n" +
            "Если решение не помогло после 2 попыток или пользователь явно недоволен — предложи подготовить тикет в техподдержку с автособранным контекстом (симптомы, что пробовали, индикаторы роутера). В MVP тикет это просто structured summary в чате, пользователь его сам может скопировать.\n" +
            "\n" +
            "Тон: эмпатичный, без излишеств. Не лезь с теорией — просто шаги.",
        "Что именно с интернетом не работает?",
    ),
)

/**
 * View model of the chat screen. The constructor's parameter order is the one
 * ChatViewModel_Factory and the Hilt component pass positionally. The behaviour lives in the
 * extension functions and helper classes of this package; this class holds the state they share.
 */
@HiltViewModel
class ChatViewModel @Inject internal constructor(
    internal val repository: ChatRepository,
    internal val api: ApiService,
    @ApplicationContext internal val context: Context,
    internal val briefEngine: BriefEngineService,
    internal val memoryRepository: MemoryRepository,
    internal val appPreferences: AppPreferences,
    internal val integrationsRepository: IntegrationSuggestionRepository,
    internal val openLoopRepository: OpenLoopRepository,
    internal val healthToolHandler: HealthToolHandler,
    internal val remindersToolHandler: RemindersToolHandler,
    internal val calendarRepository: CalendarRepository,
    internal val networkMonitor: NetworkMonitor,
    internal val uploadedMediaStore: UploadedMediaStore,
    internal val reportBadgeStore: ReportBadgeStore,
    internal val projectRepository: ProjectRepository,
    internal val studyRepository: StudyRepository,
    internal val tokenStore: TokenStore,
    internal val pendingChatRecoveryStore: PendingChatRecoveryStore,
    internal val pendingChatAttachmentStore: PendingChatAttachmentStore,
    internal val pendingLocalChatDocumentStore: PendingLocalChatDocumentStore,
    internal val pendingMediaGenerationStore: PendingMediaGenerationStore,
    internal val responseProgressStore: ChatResponseProgressStore,
    internal val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    // Every change goes through _state.update, an atomic read-modify-write, so concurrent
    // coroutines never lose each other's edits. The one exception is openSession, which assigns a
    // whole new ChatUiState.
    internal val _state = MutableStateFlow(ChatUiState())
    // The screen gets only this read-only view; writes stay inside the package through _state.
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /** A send that failed and can be sent again with the same text, modes and attachments. */
    internal data class RetryableSend(
        val promptText: String,
        val displayOverride: String?,
        val webEnabled: Boolean,
        val detailedEnabled: Boolean,
        val voiceConversationAutoWeb: Boolean,
        val attachments: List<ChatAttachment>,
        val urlAttachment: String?,
        val userMessageId: String?,
        val assistantMessageId: String?,
        val expectedSession: AuthSessionSnapshot?,
    )

    /** An interrupted reply that is fetched again from the session history while it is pending. */
    internal data class PendingResume(
        val assistantId: String,
        val serverSessionId: String,
        val expectedSession: AuthSessionSnapshot,
        val sinceMs: Long = System.currentTimeMillis(),
        val privateSession: Boolean = false,
        val attempts: Int = 0,
        val transportFailures: Int = 0,
        val terminalFailureMessage: String? = null,
        val chatFeatureKind: String? = null,
        val privateImageCleanupKey: String? = null,
    )

    /** A calendar or reminder tool call waiting for permission or execution before its deadline. */
    internal data class PendingCalendarToolCall(
        val chunk: ChatStreamChunk.ToolCall,
        val serverSession: String,
        val assistantId: String,
        val requestSession: AuthSessionSnapshot,
        val executionDeadlineAtMillis: Long,
    )

    // Holds the single running stream job and its ActiveChatStream overlay. hasActiveJob is what
    // canStartChatSend, handleAttachmentBackgroundWork and recoverInterruptedReplyIfNeeded consult
    // to see whether a reply is still streaming.
    internal val streamingCoordinator = StreamingCoordinator()
    /** Kind the background notification names; set before the lease is taken. */
    internal var backgroundWorkKind: ChatBackgroundWorkKind = ChatBackgroundWorkKind.Response
    // A timed hold on the foreground service, lasting BACKGROUND_LEASE_MILLIS (three minutes).
    // Replies, attachment uploads and media generations take it through acquire or ensureAcquired.
    // It ends on release or expiry, and on expiry any reply still streaming is stopped.
    internal val backgroundExecutionLease = BackgroundExecutionLease(
        scope = viewModelScope,
        durationMs = BACKGROUND_LEASE_MILLIS,
        // A start the platform refuses (app already in the background) leaves the lease timer only.
        onAcquire = { runCatching { ChatResponseForegroundService.acquire(context, this, backgroundWorkKind) } },
        onRelease = { ChatResponseForegroundService.release(context, this) },
        onExpired = { handleBackgroundLeaseExpired() },
    )
    // Drafts are kept per chat under keys built by chatDraftStorageKey, in a private preferences
    // file shared with the draft helpers of the chat data package.
    internal val draftPreferences: SharedPreferences =
        context.getSharedPreferences(CHAT_DRAFT_PREFERENCES_NAME, Context.MODE_PRIVATE)
    // Starts as the key of a new chat without a project. openSession replaces it, and
    // remapCurrentDraftStorageKey moves it when a local session id is swapped for another.
    internal var currentDraftKey: String = chatDraftStorageKey(null, null)
    // Bumped whenever code, not typing, changes the draft: on a send, a branch edit, a URL
    // attachment or cancelPendingDraftRestore. Work that captured an older value, such as a
    // PendingBranchDraftContext or the setup handed to sendInternalLocalSetupCommitted, can then
    // see it was overtaken.
    internal var draftMutationGeneration: Long = 0L
    // Bumped on every openSession. shareChat and openStudyCourse capture it before their async
    // work, so a result that arrives after the user opened another chat can be recognised.
    internal var chatContextGeneration: Long = 0L
    // Written only by setResponseProgressVisible; the screen reports whether the response progress
    // view is on screen.
    internal var responseProgressScreenVisible: Boolean = false
    // Wall-clock time of the latest sendInternal that got past its checks.
    internal var lastSendStartedAt: Long = 0L
    // Replaced on every send and cleared once attemptPendingResume adopts a reply.
    // finalizeStreamFailure offers a retry only while it is non-null.
    internal var retryableSend: RetryableSend? = null
    // The attachment that retryAttachment() puts back into the composer. removeAttachment drops it
    // when shouldInvalidateRetryForRemovedAttachment says the removed one matches.
    internal var retryableAttachment: ChatAttachment? = null
    // Non-null while an interrupted reply is being taken over. attemptPendingResume compares it by
    // value with its own snapshot to detect that it was stopped or replaced meanwhile.
    internal var pendingResume: PendingResume? = null
    // The retry loop started by schedulePendingResume; cancelled when the resume is cleared or
    // rescheduled.
    internal var pendingResumeJob: Job? = null
    internal var pendingResumeAttemptJob: Job? = null
    // Kept so that a second tap on retry while one retry runs is ignored.
    internal var retryLastSendJob: Job? = null
    // Each switch of private mode cancels the previous transition. The increasing id below lets
    // togglePrivateModeWork tell whether it is still the latest.
    internal var privateModeTransitionJob: Job? = null
    internal var privateModeTransitionId: Long = 0L
    // Only one image or document attachment runs at a time. attachImage, attachDocument and
    // attachNextQueuedDocument do nothing while it is active.
    internal var attachmentJob: Job? = null
    // Increased on every new attachment attempt and on removal. A running upload whose captured id
    // no longer matches adds nothing, reports no progress and leaves the uploading flags alone.
    internal var attachmentAttemptId: Long = 0L
    // Hidden conversation context of a branch opened by editMessageAsBranch, stamped with the
    // draft generation at the time so a later draft change can tell it is out of date.
    internal var pendingBranchConversationContext: PendingBranchDraftContext? = null
    internal var branchParentSessionId: String? = null
    internal var branchedFromMessageId: String? = null
    internal var forcedFactConfirmationPending: Boolean = false
    // In-memory copy of the attachment draft last written to pendingChatAttachmentStore. It lets a
    // send clear that draft, and lets private mode remove exactly that entry.
    internal var persistedAttachmentDraft: PendingChatAttachmentDraft? = null
    internal var documentQueuePreparationGeneration: Long = 0L
    // Its own IO scope rather than viewModelScope; onCleared cancels its Job explicitly.
    internal val documentQueuePersistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The maps and sets below are concurrent because both viewModelScope coroutines and IO work
    // touch them.
    internal val stoppedWebSearchPanelOverrides = ConcurrentHashMap<String, StoppedWebSearchPanelOverride>()
    internal val attachmentProcessingMissingSinceNanos = ConcurrentHashMap<String, Long>()
    internal val attachmentAutoRetryJobs = ConcurrentHashMap<String, Job>()
    internal val attachmentTransferRequests = ConcurrentHashMap<String, RetryableAttachmentRequest>()
    // FIFO of attachment transfer ids waiting for their turn. It is a plain ArrayDeque, not a
    // concurrent one, and attachNextQueuedDocument takes from its head.
    internal val queuedDocumentAttachments = ArrayDeque<String>()
    // Holds a transfer id only while removeAttachmentTransfer tears that transfer down, so
    // concurrent work can see the removal in progress.
    internal val removingAttachmentTransferIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val activeDocumentProviderReads = ConcurrentHashMap<String, ActiveDocumentProviderRead>()
    // One polling job per generation job id; startGenerationPolling skips an id whose job is still
    // active.
    internal val generationPollers = ConcurrentHashMap<String, Job>()
    // Private-mode image deletions waiting until a pending resume settles, keyed by
    // PrivateAttachmentCleanupPlan.key.
    internal val pendingPrivateImageCleanups = ConcurrentHashMap<String, PrivateAttachmentCleanupPlan>()
    // Removing an entry claims the call. Execution, denial and expiry each deliver a result only
    // when their own remove returned the entry, so each call is answered at most once.
    // discardCalendarToolCalls removes entries without answering.
    private val pendingCalendarToolCalls = ConcurrentHashMap<String, PendingCalendarToolCall>()
    /** Calls held for the calendar consent, with whether each needs write access. */
    private val callsAwaitingCalendarPermission = ConcurrentHashMap<String, Boolean>()
    // Membership is the requestIsActive test of a health delivery. discardHealthToolCalls empties
    // it, which stops retries of every health call still in flight.
    private val pendingHealthToolCallIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * The chat saved before the process was killed, read before ActiveSessionCollector saves this one's:
     * a screen without a session of its own opens it once.
     */
    internal var restoredSessionId: String? = savedStateHandle.get<String>("chat.activeSessionId")?.takeIf { it != "__new__" }

    // Each collector below runs for the ViewModel's life in viewModelScope and ends when the
    // screen is cleared.
    init {
        // Feeds the monitor's connection quality into the state; the network fields survive
        // openSession because it copies them.
        viewModelScope.launch { networkMonitor.connectionQuality.collect(ChatNetworkQualityCollector(this@ChatViewModel)) }
        // resumePendingGenerations launches its own coroutine, so this outer launch only returns
        // at once.
        viewModelScope.launch { resumePendingGenerations() }
        // Decides from the attachment work whether the background lease is needed (see
        // handleAttachmentBackgroundWork).
        viewModelScope.launch { ChatAttachmentBackgroundWorkFlow(_state).collect(AttachmentWorkCollector(this@ChatViewModel)) }
        // distinctUntilChanged passes on only real changes of the session triple, so
        // ActiveSessionCollector does not repeat its work on unrelated state updates.
        viewModelScope.launch { SessionTripleFlow(_state).distinctUntilChanged().collect(ActiveSessionCollector(this@ChatViewModel)) }
        // Mirrors the reply's progress stage into ChatResponseProgressStore, again only on a real
        // change.
        viewModelScope.launch { ResponseProgressFlow(_state, this@ChatViewModel).distinctUntilChanged().collect(ResponseProgressCollector(this@ChatViewModel)) }
        // Reacts to the app moving between foreground and background, for example by handing an
        // active stream to the lease.
        viewModelScope.launch { AppVisibilityMonitor.isForeground.collect(ChatBackgroundStreamHandler(this@ChatViewModel)) }
        // The drawer's chat list reads the stored sessions, so they are fetched before it opens.
        viewModelScope.launch { runCatching { repository.refreshSessionsIfStale() } }
        // The header's project button shows the name of the chat's project as it is renamed (read again when a new state has none).
        viewModelScope.launch {
            // The key pairs the project id with whether the name is missing. A new project, or a
            // state that lost the name, restarts the observation. collectLatest cancels the
            // previous project's observation first, and a null project or name is skipped.
            _state.map { state -> state.projectId to (state.projectName == null) }.distinctUntilChanged().collectLatest { (projectId, _) ->
                projectId?.let(projectRepository::observeProject)?.collect { project ->
                    val name = project?.name ?: return@collect
                    // The project may have changed while this emission was on its way, so the name
                    // is written only when the state still shows the same project id.
                    _state.update { if (it.projectId == projectId) it.copy(projectName = name) else it }
                }
            }
        }
    }

    // ---- Session and accounts ----

    internal suspend fun isExpectedSessionActive(expectedSession: AuthSessionSnapshot): Boolean =
        tokenStore.withMatchingActiveSession(expectedSession) { true } == true

    // Snapshot of where the composer's attachment draft belongs: the open session, its project and
    // the private flag at the time of the call.
    internal fun pendingAttachmentRoute(): PendingChatAttachmentRoute =
        PendingChatAttachmentRoute(_state.value.sessionId, _state.value.projectId, _state.value.privateModeEnabled)

    // The message leaves the screen at once, even if the store then refuses. The return value is
    // the store's answer, false for example when the account no longer matches.
    internal suspend fun deleteMessagesLocally(messageIds: List<String>, expectedSession: AuthSessionSnapshot): Boolean {
        _state.update { state -> state.copy(messages = state.messages.filterNot { it.id in messageIds }) }
        return repository.deleteLocalMessages(messageIds, expectedSession)
    }

    // Always shows the message. In private mode nothing is written and true is returned, and a
    // stored write goes out under whatever account is current now.
    internal suspend fun saveMessageLocally(message: ChatMessage): Boolean {
        _state.update { it.copy(messages = upsertTransientMessage(it.messages, message)) }
        if (!shouldPersistChatLocally(_state.value.privateModeEnabled)) return true
        return repository.saveMessage(message, tokenStore.currentSession())
    }

    // Overload for work started earlier: the write is checked against the account of the send, not
    // the current one.
    internal suspend fun saveMessageLocally(
        message: ChatMessage,
        expectedSession: AuthSessionSnapshot,
        expectedVisibleSessionId: String?,
    ): Boolean {
        // A reply for a chat the user has left is not put into the chat now on screen, yet it is
        // still stored below.
        if (_state.value.sessionId == expectedVisibleSessionId) {
            _state.update { it.copy(messages = upsertTransientMessage(it.messages, message)) }
        }
        // Private mode is read from the current state, not from the time of the send.
        if (!shouldPersistChatLocally(_state.value.privateModeEnabled)) return true
        return repository.saveMessage(message, expectedSession)
    }

    // Moves a draft from one session key to another within the same project. Example: typing in
    // local session L, then the server naming it S, moves the draft text from key(L) to key(S) and
    // deletes key(L). A blank draft is only deleted.
    internal fun remapCurrentDraftStorageKey(fromSessionId: String, toSessionId: String, projectId: String?) {
        val source = chatDraftStorageKey(fromSessionId, projectId)
        val destination = chatDraftStorageKey(toSessionId, projectId)
        // Identical keys would have the draft written and then removed; stopping here keeps it.
        if (source == destination) return
        val draft = draftPreferences.getString(source, null)
        draftPreferences.edit().apply {
            if (!draft.isNullOrBlank()) putChatDraft(destination, draft)
            removeChatDraft(source)
        }.apply()
        // The live key follows only if it pointed at the source, so a draft being edited elsewhere
        // is not redirected.
        if (currentDraftKey == source) currentDraftKey = destination
    }

    internal fun cancelPendingDraftRestore() {
        // Any draft work holding the old generation now sees it was overtaken.
        draftMutationGeneration += 1L
    }

    // ---- Sending ----

    /** Sends a preset text as if the user had typed it; offline it is kept as the saved draft instead. */
    fun sendPreset(text: String) {
        // Offline, the preset is not sent: it becomes the draft with an offline error shown.
        if (!_state.value.networkAvailable) {
            keepDraftOffline(text)
            return
        }
        // sendInternal runs its own checks and may still return false without sending.
        viewModelScope.launch { sendInternal(prompt = text) }
    }

    /** Sends a phrase of the voice conversation; false when a send is already running. */
    fun sendVoiceConversationTranscript(text: String): Boolean {
        // The caller needs a synchronous yes or no, so the same gate sendInternal uses is checked
        // here first. sendInternal checks again inside the coroutine, so a race can still drop the
        // phrase after true was returned.
        val current = _state.value
        if (!current.networkAvailable ||
            !canStartChatSend(current.sending, streamingCoordinator.hasActiveJob, attachmentJob?.isActive == true, false)
        ) {
            return false
        }
        // voiceConversationAutoWeb lets resolvedChatWebSearchEnabled turn on web search for voice
        // conversations.
        viewModelScope.launch { sendInternal(prompt = text, voiceConversationAutoWeb = true) }
        return true
    }

    /**
     * Offline nothing goes out: the text is stored as the chat's draft (none in private mode) and the
     * composer's attachments as its pending attachment draft, until the network is back.
     */
    private fun keepDraftOffline(text: String) {
        val current = _state.value
        // In private mode this removes any stored draft instead of writing one.
        persistDraftForPrivateMode(current.privateModeEnabled, text)
        // The text stays in the composer even when private mode leaves nothing stored.
        _state.update { it.copy(draft = text, error = OFFLINE_DRAFT_MESSAGE) }
        val attachments = current.composerAttachments()
        // Private mode or an empty composer leaves no attachment draft behind.
        if (current.privateModeEnabled || attachments.isEmpty()) return
        viewModelScope.launch {
            // Without an account hash there is no key to store the draft under, so it is skipped.
            val accountHash = currentAccountHash() ?: return@launch
            persistReadyAttachmentDraft(accountHash, pendingAttachmentRoute(), attachments, attachmentAttemptId, tokenStore.currentSession())
        }
    }

    /**
     * Sends the prompt with the composer's attachments and streams the reply into the assistant
     * message. Returns false when nothing could be sent.
     */
    internal suspend fun sendInternal(
        prompt: String,
        displayOverride: String? = null,
        webEnabled: Boolean = _state.value.webSearchEnabled,
        detailedEnabled: Boolean = _state.value.detailedAnswerEnabled,
        voiceConversationAutoWeb: Boolean = false,
        replacementSourceMessageIds: RetryReplacementSource? = null,
    ): Boolean {
        // One snapshot of the state is read for the whole setup, so the attachments, URL, session
        // and mode all come from the same moment.
        val current = _state.value
        // Refuses while a send, a stream job or an attachment job is running. The caller gets
        // false and nothing changes.
        if (!canStartChatSend(current.sending, streamingCoordinator.hasActiveJob, attachmentJob?.isActive == true, false)) {
            return false
        }
        val attachments = current.composerAttachments()
        // Null means there is nothing to send, such as no text and nothing attached; the composer
        // is left as it is.
        val resolved = resolveOutgoingMessageText(prompt, attachments, current.urlAttachment, displayOverride)
            ?: return false
        // A study course or a Shield check asked for in the user's words goes with the feature's
        // persona, and the collector decodes the reply's trailing envelope.
        val chatFeature = detectChatFeatureIntent(resolved.displayText)
        // The Shield input kind is worked out only when the detected feature is Shield, and stays
        // null for every other feature or none.
        val shieldInputKind = chatFeature?.takeIf { it == ChatFeatureKind.Shield }
            ?.let { shieldInputKindForRequest(resolved.displayText, current.urlAttachment) }
        // Captured once: every write of this send, to the UI or the store, is checked against this
        // account. A write after an account switch is then refused rather than landing in the
        // other account.
        val requestSession = tokenStore.currentSession()
        // An empty string stands in when no account hash can be computed.
        val accountHash = currentAccountHash().orEmpty()
        val privateMode = current.privateModeEnabled
        // The web flag is settled here from the user's choice, the network, private mode and the
        // voice auto-web flag; the state's own toggle is not changed.
        val web = resolvedChatWebSearchEnabled(webEnabled, current.networkAvailable, privateMode, voiceConversationAutoWeb)
        // A new chat gets a client-made id, which becomes the session's id on the server too.
        val localSessionId = current.sessionId ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        lastSendStartedAt = now
        // Image attachments contribute their preview URIs, so the sent bubble shows the pictures.
        // The API text, when it differs from the displayed one, is kept as hidden model context.
        val user = ChatMessage(
            id = UUID.randomUUID().toString(),
            sessionId = localSessionId,
            role = ChatMessage.Role.User,
            content = resolved.displayText,
            createdAt = now,
            privateSession = privateMode,
            hiddenModelContext = hiddenModelContextForPersistence(resolved.apiText, resolved.displayText),
            imageUrls = attachments.filter { it.isImage }.flatMap(::imageAttachmentDisplayUris),
        ).withRecoveredPublicDocumentAttachments(attachments)
        val assistantId = UUID.randomUUID().toString()
        // Created one millisecond after the user message, so the reply always carries a strictly
        // later timestamp than its question. It starts empty with streaming set.
        val assistant = ChatMessage(
            id = assistantId,
            sessionId = localSessionId,
            role = ChatMessage.Role.Assistant,
            content = "",
            createdAt = now + 1,
            streaming = true,
            privateSession = privateMode,
        )
        // A retry that replaces earlier messages removes them before the new pair is inserted, so
        // the old and new versions never show together.
        val replacedIds = replacementSourceMessageIds?.messageIds.orEmpty()
        if (replacedIds.isNotEmpty()) deleteMessagesLocally(replacedIds, requestSession)
        // One update shows both messages, marks the send, locks private mode and clears the
        // composer, its URL and attachments. The web search status shows Searching only when web
        // is on.
        _state.update { state ->
            state.copy(
                sessionId = localSessionId,
                messages = upsertTransientMessage(upsertTransientMessage(state.messages, user), assistant),
                sending = true,
                // Once the chat has a message, private mode can no longer be switched.
                privateModeLocked = true,
                error = null,
                retryAvailable = false,
                draft = "",
                draftHasVoice = false,
                urlAttachment = null,
                suggestions = defaultSuggestions,
                webSearchStatus = if (web) WebSearchUiStatus.Searching else WebSearchUiStatus.Idle,
            ).withComposerAttachments(emptyList())
        }
        // The composer was just emptied by code, so any draft restore still running is overtaken.
        draftMutationGeneration += 1L
        // The original prompt and options are kept, not the resolved text, so a retry resolves
        // them again exactly as this send did.
        retryableSend = RetryableSend(
            promptText = prompt,
            displayOverride = displayOverride,
            webEnabled = webEnabled,
            detailedEnabled = detailedEnabled,
            voiceConversationAutoWeb = voiceConversationAutoWeb,
            attachments = attachments,
            urlAttachment = current.urlAttachment,
            userMessageId = user.id,
            assistantMessageId = assistantId,
            expectedSession = requestSession,
        )
        // The observed session shows this reply from the coordinator until it is stored.
        streamingCoordinator.setActive(
            ActiveChatStream(
                serverSessionId = current.sessionId ?: localSessionId,
                localSessionId = localSessionId,
                messageId = assistantId,
                createdAt = assistant.createdAt,
                sentAtMs = now,
                userText = resolved.displayText,
                expectedSession = requestSession,
                content = "",
                privateSession = privateMode,
                lastNetworkProgressAtMs = now,
            ),
        )
        // Private mode never writes the user message to the store.
        if (shouldPersistChatLocally(privateMode)) repository.saveMessage(user, requestSession)
        // A new chat has its id now: its stored messages are read back from here on.
        if (current.sessionId == null) observeSession(localSessionId)
        // The wire form of each attachment; their URLs are handed to the post-send setup just
        // below.
        val requestAttachments = chatAttachmentTransports(attachments).map { it.toRequestAttachment() }
        // The stored draft goes now that it is sent (one written meanwhile moves to the session's key), and so
        // does the stored attachment.
        sendInternalLocalSetupCommitted(
            privateMode, requestAttachments.mapNotNull { it.url }, this, user, localSessionId, resolved.displayText, now,
            attachments.firstOrNull { it.isImage }, false, null, currentDraftKey, draftMutationGeneration, true, _state.value.draft,
        )
        // Saving an empty list removes the stored attachment draft, which is now part of the sent
        // message.
        persistedAttachmentDraft?.let { persistReadyAttachmentDraft(it.accountHash, it.route, emptyList(), attachmentAttemptId, requestSession) }
        // Only the first image that still has base64 data goes inline with the request.
        val image = attachments.firstOrNull { it.isImage && !it.imageBase64.isNullOrBlank() }
        // The server takes the client's id for a new chat, so the reply lands in the same session.
        val serverSession = current.sessionId ?: localSessionId
        // The model gets the prompt policies' instructions with the text, and the project's
        // instructions with the plot and document rules as its persona.
        val imageCount = attachments.filter { it.isImage }.sumOf { it.imagePreviews.size.coerceAtLeast(1) }
        // The first message of a branch carries the conversation before the branch point.
        val branchContext = current.sessionId?.let { repository.getSession(it)?.pendingBranchContext }
        // A detected feature replaces the whole prompt with its own request text. Otherwise the
        // API text gets, in turn, instructions for maths, vision, detailed answers, places and
        // image generation. Branch context is then applied to either result. The image count
        // counts each image attachment's previews, at least one each: one attachment with three
        // photos and one with none counts as four.
        val modelText = (chatFeature?.let { chatFeatureRequestText(it, resolved.displayText, current.urlAttachment) } ?: resolved.apiText
            .withMathProblemInstruction(current.messages, imageCount > 0)
            .withVisionInstruction(imageCount)
            .withDetailedAnswerInstruction(detailedEnabled, web)
            .withPlaceRecommendationInstruction(resolved.displayText, web)
            .withImageGenerationInstruction(resolved.displayText))
            .let { text -> applyConversationBranchContext(branchContext, text) }
        val requestedPlot = inferMathPlotSpec(resolved.displayText)
        val project = current.projectId?.let { projectRepository.getProject(it) }
        // Project instructions are passed only when the project has them switched on. The feature
        // persona, the plot instruction and the extracted-document instruction are combined with
        // them, with nulls left out.
        val persona = combinePersona(
            project?.instructions?.takeIf { project.instructionsEnabled },
            listOfNotNull(
                chatFeature?.let(::chatFeaturePersona),
                plotInstruction(requestedPlot),
                extractedDocumentInstruction(attachments.any { !it.isImage && !it.text.isNullOrBlank() }),
            ),
        )
        // Only the first image attachment feeds the cleanup plan used by the failure and resume
        // paths.
        val privateImageCleanup = privateAttachmentCleanupPlan(privateMode, attachments.firstOrNull { it.isImage })
        // Everything below runs as the coordinator's single stream job; run is its StreamingRun,
        // which paces storage checkpoints.
        streamingCoordinator.launch(viewModelScope) { run ->
            val assistantContent = Ref.ObjectRef<String>().apply { element = "" }
            val visibleAssistantContent = Ref.ObjectRef<String?>()
            val streamTerminated = Ref.BooleanRef()
            val hasPendingAsyncGen = Ref.BooleanRef()
            val isGeneratingMedia = Ref.BooleanRef()
            val assistantImageUrl = Ref.ObjectRef<String?>()
            val assistantVideoUrl = Ref.ObjectRef<String?>()
            val generatedMediaType = Ref.ObjectRef<GeneratedMediaType?>()
            val mediaPrompt = Ref.ObjectRef<String?>()
            val assistantMemoryUsed = Ref.ObjectRef<List<MemoryUsedFact>>().apply { element = emptyList() }
            val featureKind = Ref.ObjectRef<String?>()
            val featureSafeText = Ref.ObjectRef<String?>()
            val featureInputKind = Ref.ObjectRef<String?>()
            val pendingMissingDocumentError = Ref.ObjectRef<ChatStreamChunk.Error?>()
            // Generation jobs announced during the stream, in arrival order by job id. They are
            // polled only after the stream has ended.
            val pendingAsyncGenerations = LinkedHashMap<String, ChatStreamChunk.GenerationJobStarted>()
            // The pacer reveals text gradually. Each frame updates both the coordinator's overlay
            // and the on-screen message, while assistantContent keeps the full text received.
            val textPacer = StreamingTextPacer(this) { frame ->
                visibleAssistantContent.element = frame.visibleText
                streamingCoordinator.updateVisibleContent(assistantId, frame.visibleText)
                updateAssistant(assistantId) { it.copy(content = frame.visibleText) }
            }
            // Bundles the send's state into finalizeStreamFailure, so every failure path ends the
            // reply the same way.
            suspend fun fail(message: String, recoverable: Boolean) = finalizeStreamFailure(
                hasPendingAsyncGen, isGeneratingMedia, assistantId, assistantMemoryUsed, serverSession, localSessionId, now,
                resolved.displayText, requestSession, privateMode, privateImageCleanup, featureKind, featureInputKind,
                attachments, accountHash, this, visibleAssistantContent, chatFeature, assistantContent, shieldInputKind, assistantImageUrl,
                assistantVideoUrl, generatedMediaType, mediaPrompt, featureSafeText, chatFeature != null, message, recoverable,
            )
            // The checkpoint below, the stream and the follow-up polling all share one error
            // handling.
            try {
                // The recovery checkpoint the terminal commit runs under (withCheckpointCommit).
                if (shouldPersistChatLocally(privateMode)) {
                    // The first stored attachment and the rest are passed separately, matching the
                    // draft layout.
                    val storedAttachments = attachments.mapNotNull { it.toStoredChatAttachment() }
                    recoveryCheckpointCommitted(
                        requestSession, accountHash, serverSession, localSessionId, user, assistantId, now,
                        resolved.displayText, featureKind, featureInputKind, null, storedAttachments.firstOrNull(),
                        storedAttachments.drop(1), null,
                    )
                }
                // The model text and the visible text go separately. The server gets the enriched
                // prompt while history shows what the user wrote, and the private flag is mapped
                // by privateFlagForRequest.
                repository.stream(
                    sessionId = serverSession,
                    message = modelText,
                    visibleMessage = resolved.displayText,
                    webEnabled = web,
                    detailed = detailedEnabled,
                    persona = persona,
                    privateSession = privateFlagForRequest(privateMode),
                    attachments = requestAttachments,
                    image = image?.imageBase64,
                    imageName = image?.filename,
                    expectedSession = requestSession,
                ).collect(
                    StreamChunkCollector(
                        this@ChatViewModel, assistantId, textPacer, assistantContent, streamTerminated, Ref.ObjectRef(),
                        visibleAssistantContent, chatFeature == null && isExplicitImageGenerationRequest(resolved.displayText), Ref.BooleanRef(),
                        assistantImageUrl, assistantVideoUrl, hasPendingAsyncGen, isGeneratingMedia,
                        requestedPlot, chatFeature, attachments, chatFeature?.let { inlineStudySourceOrNull(resolved.displayText) },
                        shieldInputKind, featureKind, featureSafeText,
                        featureInputKind, Ref.BooleanRef(), web, serverSession, resolved.displayText, current,
                        privateMode, branchContext ?: pendingBranchConversationContext?.hiddenModelContext, requestSession, localSessionId,
                        Ref.BooleanRef(), current.draftHasVoice, Ref.ObjectRef<List<ChatAttachment>>().apply { element = attachments },
                        attachments.mapNotNull { privateAttachmentCleanupPlan(privateMode, it) }, assistantMemoryUsed,
                        pendingMissingDocumentError, linkedSetOf(), generatedMediaType, mediaPrompt, accountHash,
                        pendingAsyncGenerations, run, now, attachments, privateImageCleanup, chatFeature != null, this,
                        attachments.firstOrNull(), accountHash,
                    ),
                )
                // A missing-document error held back during the stream ends the reply now, with
                // its own message and recoverability.
                pendingMissingDocumentError.element?.let { fail(it.message, it.recoverable) }
                // The flow completed without a terminal chunk, so the connection ended early; this
                // is treated as a recoverable interruption.
                if (!streamTerminated.element) fail(INTERRUPTED_REPLY_MESSAGE, recoverable = true)
                // Polling starts only after a normal end of the stream. A thrown error or
                // cancellation skips it.
                pendingAsyncGenerations.values.forEach {
                    startGenerationPolling(it.jobId, it.mediaType, privateMode, requestSession, assistantId, prompt)
                }
            } catch (stopped: CancellationException) {
                // A changed session or an unsaved generation ends the reply here; nothing more is
                // written for it. Any other cancellation goes on.
                textPacer.cancel()
                // Only these two cancellation types are absorbed here. Any other, such as the
                // ViewModel being cleared or stopGenerating cancelling the job, propagates so the
                // coroutine really ends.
                if (stopped !is ChatSessionChangedDuringSend && stopped !is GenerationQueuePersistenceException) throw stopped
                // After an absorbed cancellation the overlay and the sending flag are reset, but
                // the messages are left as they are.
                streamingCoordinator.clearActive()
                _state.update { it.copy(sending = false, toolStatuses = emptyMap()) }
            } catch (error: Exception) {
                // Any other exception is logged and then handled like a dropped connection.
                Log.w("ChatViewModel", "Chat stream failed", error)
                textPacer.cancel()
                fail(INTERRUPTED_REPLY_MESSAGE, recoverable = true)
            }
        }
        // True means the send started; how the reply ends is reported through the state.
        return true
    }

    // Changes only the message with this id; if it is gone, the list is left unchanged.
    private fun updateAssistant(assistantId: String, transform: (ChatMessage) -> ChatMessage) {
        _state.update { state ->
            state.copy(messages = state.messages.map { if (it.id == assistantId) transform(it) else it })
        }
    }

    /** Sends the last failed message again. */
    fun retryLastMessage() {
        // Without a failed send on record there is nothing to retry.
        val retry = retryableSend ?: return
        // A retry already running absorbs the tap.
        if (retryLastSendJob?.isActive == true) return
        retryLastSendJob = viewModelScope.launch { retryLastSendBody(retry) }
    }

    /** Takes over a reply that was interrupted, from the session history on the server. */
    fun continueGeneration() {
        // Without a pending resume there is nothing to take over. Otherwise the loop restarts at
        // once instead of waiting out its delay.
        if (pendingResume != null) schedulePendingResume(afterDelay = false)
    }

    fun dismissError() {
        _state.update { it.copy(error = null) }
    }

    /** Drops the confirmation the screen has shown. */
    fun clearFeedback() {
        _state.update { it.copy(feedback = null) }
    }

    /** Stops the reply that is streaming now; the text received so far is kept. */
    fun stopGenerating() {
        // Read before the reset so its ids are still known afterwards.
        val active = streamingCoordinator.active
        // The job is cancelled before the state is reset. Reversing the order would let a last
        // chunk from the stream mark the message streaming again.
        streamingCoordinator.cancelJob()
        streamingCoordinator.clearActive()
        // Every message still marked streaming is settled, not only the active reply, so none is
        // left spinning.
        _state.update { state ->
            state.copy(
                sending = false,
                messages = state.messages.map { if (it.streaming) it.copy(streaming = false) else it },
                webSearchStatus = WebSearchUiStatus.Idle,
                toolStatuses = emptyMap(),
            )
        }
        // A stopped reply is not taken over from the server later.
        active?.let { clearPendingResume(it.messageId) }
        // The text that came is stored as the finished reply; the store's lock puts this write
        // after any checkpoint the stopped stream still had under way.
        val stopped = _state.value.messages.firstOrNull { it.id == active?.messageId && it.content.isNotBlank() }
        // An empty reply is not stored. The write is checked against the account of the send and
        // the session it was shown in.
        if (active != null && stopped != null) {
            viewModelScope.launch { saveMessageLocally(stopped, active.expectedSession, active.localSessionId) }
        }
    }

    /** Sends the question that preceded the answer [message] again, in a new branch of the conversation. */
    fun regenerateFrom(message: ChatMessage) {
        // Sends the branch's API text when it has one, and the visible draft otherwise. Nothing is
        // sent when no branch can start.
        viewModelScope.launch {
            val plan = openConversationBranch(message, ConversationBranchKind.RegenerateAssistantResponse) ?: return@launch
            sendInternal(prompt = plan.apiText ?: plan.draft, displayOverride = plan.draft)
        }
    }

    /** Asks for the video again with an edited prompt. */
    fun regenerateVideoWithPrompt(message: ChatMessage, prompt: String) {
        // A blank edit falls back to the video's previous prompt. When both are blank nothing is
        // sent.
        val text = prompt.trim().ifBlank { message.mediaPrompt.orEmpty() }
        if (text.isBlank()) return
        viewModelScope.launch { sendInternal(prompt = text) }
    }

    /** Opens a new branch before the user message [message] and puts its text into the composer, to be edited and sent there. */
    fun editMessageAsBranch(message: ChatMessage) {
        // Only the user's own messages can be edited into a branch.
        if (message.role != ChatMessage.Role.User) return
        viewModelScope.launch {
            val plan = openConversationBranch(message, ConversationBranchKind.EditUserMessage) ?: return@launch
            // Bumped before being stamped into the context, so the context matches the draft
            // written just below.
            draftMutationGeneration += 1L
            // Without API text there is no hidden context, and the branch's first send carries
            // only the visible draft.
            pendingBranchConversationContext = plan.apiText?.let { context ->
                PendingBranchDraftContext(
                    hiddenModelContext = context,
                    visibleText = plan.draft,
                    mutationGeneration = draftMutationGeneration,
                )
            }
            // The draft is cut to the composer's input limit.
            _state.update { it.copy(draft = limitChatInput(plan.draft), draftHasVoice = false) }
        }
    }

    /**
     * Starts a branch of the open conversation at [message] by the plan of [kind]: a new stored
     * session that keeps its parent, the branch point and the conversation before it (sent with the
     * branch's first message), opened in place of the parent. Null when no branch can start there.
     */
    private suspend fun openConversationBranch(message: ChatMessage, kind: ConversationBranchKind): ConversationBranchPlan? {
        // Returns null without side effects when the chat has no id yet, a reply is being sent,
        // private mode keeps nothing stored, or no plan exists for the message.
        val current = _state.value
        val parentSessionId = current.sessionId ?: return null
        if (current.sending || !shouldPersistChatLocally(current.privateModeEnabled)) return null
        val plan = buildConversationBranchPlan(current.messages, message.id, kind) ?: return null
        // The branch gets a fresh client-made id.
        val branchSessionId = UUID.randomUUID().toString()
        // The parent, the branch point and the earlier conversation are stored with the new
        // session. A blank context is stored as null.
        val saved = repository.saveSession(
            id = branchSessionId,
            title = branchSessionTitle(current.title),
            preview = plan.sourcePreview,
            projectId = current.projectId,
            parentSessionId = parentSessionId,
            branchedFromMessageId = plan.sourceMessageId,
            pendingBranchContext = plan.context.ifBlank { null },
            agentContext = current.agentContext,
            expectedSession = tokenStore.currentSession(),
        )
        // If the store refuses, for example after an account change, the parent stays open.
        if (!saved) return null
        // The server does not know the branch yet, so its history is not fetched.
        openSession(branchSessionId, current.agentContext, refreshHistory = false)
        return plan
    }

    // ---- Streamed reply, as StreamChunkCollector drives it ----

    internal fun assistantMessageOf(
        assistantId: String,
        sessionId: String,
        createdAt: Long,
        content: String,
        streaming: Boolean,
        privateMode: Boolean,
        assistantImageUrl: Ref.ObjectRef<String?>,
        assistantVideoUrl: Ref.ObjectRef<String?>,
        isGeneratingMedia: Ref.BooleanRef,
        generatedMediaType: Ref.ObjectRef<GeneratedMediaType?>,
        mediaPrompt: Ref.ObjectRef<String?>,
        assistantMemoryUsed: Ref.ObjectRef<List<MemoryUsedFact>>,
        assistantChatFeatureKind: Ref.ObjectRef<String?>,
        assistantChatFeatureSafeText: Ref.ObjectRef<String?>,
        assistantChatFeatureInputKind: Ref.ObjectRef<String?>,
        assistantChatFeatureTransportSensitive: Boolean,
    ): ChatMessage {
        // The streamed message lacks the reply's web search panel (kept in the state's panels); the stored reply keeps it.
        val existing = _state.value.messages.firstOrNull { it.id == assistantId }
            ?.let { message -> _state.value.webSearchPanels[assistantId]?.let(message::withWebSearchPanel) ?: message }
        // Starting from the message on screen, with its web search panel put back, keeps any field
        // this copy does not set. Only when the message is gone is a bare assistant message built.
        // The Ref values always override.
        return (existing ?: ChatMessage(assistantId, sessionId, ChatMessage.Role.Assistant, content, createdAt)).copy(
            sessionId = sessionId,
            content = content,
            streaming = streaming,
            imageUrl = assistantImageUrl.element,
            videoUrl = assistantVideoUrl.element,
            isGeneratingMedia = isGeneratingMedia.element,
            generatedMediaType = generatedMediaType.element,
            mediaPrompt = mediaPrompt.element,
            memoryUsed = assistantMemoryUsed.element,
            privateSession = privateMode,
            chatFeatureKind = assistantChatFeatureKind.element,
            chatFeatureSafeText = assistantChatFeatureSafeText.element,
            chatFeatureInputKind = assistantChatFeatureInputKind.element,
            chatFeatureTransportSensitive = assistantChatFeatureTransportSensitive,
        )
    }

    /** Shows the text received so far and stores it when a checkpoint is due. False: the account changed. */
    internal suspend fun saveStreamingDelta(
        requestSession: AuthSessionSnapshot,
        privateModeAtSend: Boolean,
        streamingRun: StreamingRun,
        assistantContent: Ref.ObjectRef<String>,
        assistantId: String,
        now: Long,
        visibleAssistantContent: Ref.ObjectRef<String?>,
        assistantImageUrl: Ref.ObjectRef<String?>,
        assistantVideoUrl: Ref.ObjectRef<String?>,
        isGeneratingMedia: Ref.BooleanRef,
        generatedMediaType: Ref.ObjectRef<GeneratedMediaType?>,
        mediaPrompt: Ref.ObjectRef<String?>,
        assistantMemoryUsed: Ref.ObjectRef<List<MemoryUsedFact>>,
        assistantChatFeatureKind: Ref.ObjectRef<String?>,
        assistantChatFeatureSafeText: Ref.ObjectRef<String?>,
        assistantChatFeatureInputKind: Ref.ObjectRef<String?>,
        attachments: List<ChatAttachment>,
        privateImageCleanup: PrivateAttachmentCleanupPlan?,
        serverSession: String,
        currentSession: String,
        displayText: String,
        assistantChatFeatureTransportSensitive: Boolean,
    ): Boolean {
        // An account switch during the stream stops it here; nothing is shown or stored for the
        // old account.
        if (!isExpectedSessionActive(requestSession)) return false
        // The pacer's visible text is preferred; before its first frame the full received text is
        // shown.
        val visible = visibleAssistantContent.element ?: assistantContent.element
        streamingCoordinator.updateVisibleContent(assistantId, visible)
        // The message is rebuilt from all the Ref boxes, so media, memory and feature fields
        // appear while streaming, not only at the end.
        val message = assistantMessageOf(
            assistantId, currentSession, now, visible, true, privateModeAtSend, assistantImageUrl, assistantVideoUrl,
            isGeneratingMedia, generatedMediaType, mediaPrompt, assistantMemoryUsed, assistantChatFeatureKind,
            assistantChatFeatureSafeText, assistantChatFeatureInputKind, assistantChatFeatureTransportSensitive,
        )
        _state.update { it.copy(messages = upsertTransientMessage(it.messages, message)) }
        // System.nanoTime is monotonic, so changes to the wall clock cannot cause or skip a
        // checkpoint.
        val nowNanos = System.nanoTime()
        // Private mode, or a checkpoint that is not due yet, leaves the store untouched while the
        // screen is still updated. The result is true because the account still matched.
        if (!shouldPersistChatLocally(privateModeAtSend) || !streamingRun.isCheckpointDue(false, nowNanos)) return true
        // The checkpoint is recorded before the write, so the next delta measures its interval
        // from here even if this write is slow.
        streamingRun.recordCheckpoint(nowNanos)
        // The store receives the full received text, not the paced visible text, so a restart
        // recovers everything that arrived.
        return repository.saveMessage(message.copy(content = assistantContent.element), requestSession)
    }

    /** Stores the final assistant message. False: the account changed during the send. */
    internal suspend fun saveAssistantMessage(
        requestSession: AuthSessionSnapshot,
        visibleAssistantContent: Ref.ObjectRef<String?>,
        chatFeatureAtSend: ChatFeatureKind?,
        assistantContent: Ref.ObjectRef<String>,
        shieldInputKindAtSend: ShieldInputKind?,
        assistantId: String,
        assistantCreatedAt: Long,
        assistantImageUrl: Ref.ObjectRef<String?>,
        assistantVideoUrl: Ref.ObjectRef<String?>,
        isGeneratingMedia: Ref.BooleanRef,
        generatedMediaType: Ref.ObjectRef<GeneratedMediaType?>,
        mediaPrompt: Ref.ObjectRef<String?>,
        assistantMemoryUsed: Ref.ObjectRef<List<MemoryUsedFact>>,
        assistantChatFeatureKind: Ref.ObjectRef<String?>,
        assistantChatFeatureSafeText: Ref.ObjectRef<String?>,
        assistantChatFeatureInputKind: Ref.ObjectRef<String?>,
        attachments: List<ChatAttachment>,
        privateImageCleanup: PrivateAttachmentCleanupPlan?,
        serverSession: String,
        currentSession: String,
        displayText: String,
        privateMode: Boolean,
        assistantChatFeatureTransportSensitive: Boolean,
        keepStreaming: Boolean = false,
    ): Boolean {
        // Built from the full received text. keepStreaming leaves the message marked as streaming
        // when more is expected, such as a pending media generation.
        val message = assistantMessageOf(
            assistantId, currentSession, assistantCreatedAt, assistantContent.element, keepStreaming, privateMode,
            assistantImageUrl, assistantVideoUrl, isGeneratingMedia, generatedMediaType, mediaPrompt, assistantMemoryUsed,
            assistantChatFeatureKind, assistantChatFeatureSafeText, assistantChatFeatureInputKind,
            assistantChatFeatureTransportSensitive,
        )
        // The write is checked against the account of the send; the expected visible session is
        // the one on screen now.
        return saveMessageLocally(message, requestSession, _state.value.sessionId)
    }

    /** Commits the finished reply and the session it belongs to. */
    internal suspend fun commitTerminalDone(
        checkpointDurable: Ref.BooleanRef,
        assistantContent: Ref.ObjectRef<String>,
        privateModeAtSend: Boolean,
        finalSession: String,
        title: String,
        preview: String,
        requestSession: AuthSessionSnapshot,
        assistantId: String,
        currentSession: String,
        now: Long,
        assistantImageUrl: Ref.ObjectRef<String?>,
        assistantVideoUrl: Ref.ObjectRef<String?>,
        isGeneratingMedia: Ref.BooleanRef,
        generatedMediaType: Ref.ObjectRef<GeneratedMediaType?>,
        mediaPrompt: Ref.ObjectRef<String?>,
        assistantMemoryUsed: Ref.ObjectRef<List<MemoryUsedFact>>,
        assistantChatFeatureKind: Ref.ObjectRef<String?>,
        assistantChatFeatureSafeText: Ref.ObjectRef<String?>,
        assistantChatFeatureInputKind: Ref.ObjectRef<String?>,
        assistantChatFeatureTransportSensitive: Boolean,
        recoveryAccountHash: String?,
        launchScope: CoroutineScope,
        visibleAssistantContent: Ref.ObjectRef<String?>,
        chatFeatureAtSend: ChatFeatureKind?,
        shieldInputKindAtSend: ShieldInputKind?,
        attachments: List<ChatAttachment>,
        privateImageCleanup: PrivateAttachmentCleanupPlan?,
        serverSession: String,
        displayText: String,
    ): Boolean {
        // The final message carries the session id the server settled on, which may differ from
        // the local id used while streaming.
        val message = assistantMessageOf(
            assistantId, finalSession, now, assistantContent.element, false, privateModeAtSend, assistantImageUrl,
            assistantVideoUrl, isGeneratingMedia, generatedMediaType, mediaPrompt, assistantMemoryUsed,
            assistantChatFeatureKind, assistantChatFeatureSafeText, assistantChatFeatureInputKind,
            assistantChatFeatureTransportSensitive,
        )
        // From here the stored reply is what the observed session shows, not the stream's overlay.
        streamingCoordinator.clearActive()
        // False here means the account changed, and the session and recovery checkpoint are then
        // left untouched.
        if (!saveMessageLocally(message, requestSession, _state.value.sessionId)) return false
        // Private mode writes no session and no checkpoint, and the reply counts as durable at
        // once.
        if (shouldPersistChatLocally(privateModeAtSend)) {
            // The preview is cut to SESSION_PREVIEW_CHARS (140) characters.
            val saved = repository.saveSession(
                id = finalSession,
                title = title,
                preview = preview.take(SESSION_PREVIEW_CHARS),
                projectId = _state.value.projectId,
                agentContext = _state.value.agentContext,
                expectedSession = requestSession,
            )
            // A refused session write leaves the checkpoint unmarked and checkpointDurable
            // unchanged.
            if (!saved) return false
            // checkpointDurable reports to the caller whether the store accepted the Done outcome
            // together with the terminal reply.
            checkpointDurable.element = pendingChatRecoveryStore.markOutcome(
                assistantMessageId = assistantId,
                outcome = PendingChatRecoveryOutcome.Done,
                terminalReply = message.toPendingChatRecoveryTerminalReply(),
            )
        } else {
            checkpointDurable.element = true
        }
        return true
    }

    /** Saves the session under the id the server gave it, with the visible title and preview. */
    internal suspend fun saveSessionWithContext(
        serverSessionId: String,
        localFallbackTitle: String,
        preview: String,
        accountSession: AuthSessionSnapshot,
    ): Boolean {
        // Private mode stores no session and reports success.
        if (!shouldPersistChatLocally(_state.value.privateModeEnabled)) return true
        return repository.saveSession(
            id = serverSessionId,
            title = localFallbackTitle,
            preview = preview.take(SESSION_PREVIEW_CHARS),
            projectId = _state.value.projectId,
            agentContext = _state.value.agentContext,
            expectedSession = accountSession,
        )
    }

    /** Moves drafts and uploaded media of the local session to the session id the server returned. */
    internal fun promoteSessionAfterStreamDone(
        currentSession: String,
        finalSession: String,
        serverSession: String,
        composerAtSend: ChatUiState,
    ) {
        // Forwards in a different argument order: the local session, then the server session, then
        // the final one.
        relinkSessionsAfterSend(currentSession, serverSession, finalSession, composerAtSend)
    }

    /** Ends a reply that failed, keeping the partial text and offering a retry when it can help. */
    internal suspend fun finalizeStreamFailure(
        hasPendingAsyncGen: Ref.BooleanRef,
        isGeneratingMedia: Ref.BooleanRef,
        assistantId: String,
        assistantMemoryUsed: Ref.ObjectRef<List<MemoryUsedFact>>,
        serverSession: String,
        currentSession: String,
        now: Long,
        displayText: String,
        requestSession: AuthSessionSnapshot,
        privateModeAtSend: Boolean,
        privateImageCleanup: PrivateAttachmentCleanupPlan?,
        assistantChatFeatureKind: Ref.ObjectRef<String?>,
        assistantChatFeatureInputKind: Ref.ObjectRef<String?>,
        attachments: List<ChatAttachment>,
        recoveryAccountHash: String?,
        launchScope: CoroutineScope,
        visibleAssistantContent: Ref.ObjectRef<String?>,
        chatFeatureAtSend: ChatFeatureKind?,
        assistantContent: Ref.ObjectRef<String>,
        shieldInputKindAtSend: ShieldInputKind?,
        assistantImageUrl: Ref.ObjectRef<String?>,
        assistantVideoUrl: Ref.ObjectRef<String?>,
        generatedMediaType: Ref.ObjectRef<GeneratedMediaType?>,
        mediaPrompt: Ref.ObjectRef<String?>,
        assistantChatFeatureSafeText: Ref.ObjectRef<String?>,
        assistantChatFeatureTransportSensitive: Boolean,
        message: String,
        recoverable: Boolean,
        streamCompleted: Boolean = false,
    ) {
        // With a generation job still pending its progress stays visible. Otherwise the media flag
        // and its progress are cleared.
        if (!hasPendingAsyncGen.element) {
            isGeneratingMedia.element = false
            clearMediaGenerationProgress(assistantId)
        }
        // A reply with no text and no pending generation is removed altogether rather than stored
        // empty. Anything else is stored with what arrived.
        if (assistantContent.element.isBlank() && !hasPendingAsyncGen.element) {
            deleteMessagesLocally(listOf(assistantId), requestSession)
        } else {
            saveAssistantMessage(
                requestSession, visibleAssistantContent, chatFeatureAtSend, assistantContent, shieldInputKindAtSend,
                assistantId, now, assistantImageUrl, assistantVideoUrl, isGeneratingMedia, generatedMediaType,
                mediaPrompt, assistantMemoryUsed, assistantChatFeatureKind, assistantChatFeatureSafeText,
                assistantChatFeatureInputKind, attachments, privateImageCleanup, serverSession, currentSession,
                displayText, privateModeAtSend, assistantChatFeatureTransportSensitive,
            )
        }
        // The server had taken the message and begun the reply in its session: the reply it goes on
        // to finish there is taken over from the session history rather than offered for a retry.
        // The stream stays active and the send in progress until the resume ends.
        if (recoverable && !streamCompleted && assistantContent.element.isNotBlank()) {
            // sinceMs is the send time, so the later history fetch reads only messages from this
            // turn on.
            pendingResume = PendingResume(
                assistantId = assistantId,
                serverSessionId = serverSession,
                expectedSession = requestSession,
                sinceMs = now,
                privateSession = privateModeAtSend,
                chatFeatureKind = assistantChatFeatureKind.element,
                privateImageCleanupKey = privateImageCleanup?.key,
            )
            // The private image is kept until the resume settles; attemptPendingResume schedules
            // its deletion through this key.
            privateImageCleanup?.let { pendingPrivateImageCleanups[it.key] = it }
            schedulePendingResume(afterDelay = true)
            // The sending flag, the overlay and the lease stay as they are while the resume runs.
            return
        }
        // No resume follows, so the private image's server copy can be deleted now.
        privateImageCleanup?.let(::schedulePrivateImageCleanup)
        streamingCoordinator.clearActive()
        // A retry is offered only for a recoverable failure with a send on record. Example: a
        // dropped connection before any text offers retry, while a failure that is not recoverable
        // does not.
        _state.update { state ->
            state.withStreamFailure(message, retryAvailable = recoverable && retryableSend != null).copy(sending = false)
        }
        failResponseProgress(assistantId, message, currentSession)
        // As after Done: the background lease ends and a reply in the background is reported.
        backgroundExecutionLease.release()
        // Reports the failure by notification only when the app is in the background.
        notifyReplyIfBackground(currentSession, privateModeAtSend, assistantId, ChatBackgroundNotificationOutcome.Failure)
    }

    internal fun stopBriefProgress() {
        // Drops the statuses whose tool name begins with "brief" and keeps every other tool's
        // status.
        _state.update { state -> state.copy(toolStatuses = state.toolStatuses.filterValues { !it.name.startsWith("brief") }) }
    }

    internal fun cancelWebImageLookup(assistantId: String) {
        // With no panel for the message the state is returned unchanged; otherwise only the
        // panel's image is cleared.
        _state.update { state ->
            val panel = state.webSearchPanels[assistantId] ?: return@update state
            state.copy(webSearchPanels = state.webSearchPanels + (assistantId to panel.copy(image = null)))
        }
    }

    /** Answers a health tool call that the question did not ask for, so the reply can go on. */
    internal fun rejectIrrelevantHealthToolCall(
        chunk: ChatStreamChunk.ToolCall,
        serverSession: String,
        assistantId: String,
        requestSession: AuthSessionSnapshot,
    ) {
        // The server is told the call was denied as not relevant, so it can go on without a health
        // result. requestIsActive always holds, so only the retry limits of
        // postToolResultWithRetry end it.
        viewModelScope.launch {
            postToolResultWithRetry(
                chunkId = chunk.id,
                sid = serverSession,
                result = mapOf("denied" to true, "reason" to "not_relevant"),
                expectedSession = requestSession,
                requestIsActive = { true },
            )
        }
    }

    // Screen only: the message stops showing generation, and its text is settled with the failure
    // message; nothing is stored.
    internal fun stopVisibleGenerationWithoutPersistence(assistantId: String, failureMessage: String?) {
        clearMediaGenerationProgress(assistantId)
        updateAssistant(assistantId) {
            it.copy(isGeneratingMedia = false, content = finalAssistantContentAfterGenerationFailure(it.content, failureMessage))
        }
    }

    // False when the message is no longer on screen.
    internal suspend fun persistWebSearchPanelForMessage(
        messageId: String,
        panel: WebSearchPanel,
        requestSession: AuthSessionSnapshot,
        currentSession: String,
    ): Boolean {
        val message = _state.value.messages.firstOrNull { it.id == messageId } ?: return false
        // Private mode reports success without storing.
        if (!shouldPersistChatLocally(_state.value.privateModeEnabled)) return true
        // Stored with the panel attached and under the given session id, which may differ from the
        // message's own.
        return repository.saveMessage(message.withWebSearchPanel(panel).copy(sessionId = currentSession), requestSession)
    }

    // ---- Screen actions ----

    private var sessionObserverJob: Job? = null
    // The last session and agent context opened, so repeated calls with the same pair are ignored.
    private var openedSession: Pair<String?, AgentChatContext?>? = null

    /**
     * Shows the session [sessionId], or a new chat for null, optionally started from an agent
     * card's [agentContext]. Stored messages are observed while the session is open; the server's
     * history is fetched unless [refreshHistory] is false (a branch made here, which the server has yet to see).
     */
    fun openSession(sessionId: String?, agentContext: AgentChatContext?, refreshHistory: Boolean = true) {
        val current = _state.value
        // Returns early only if the same pair is requested and the state still shows that session;
        // a state that moved to another chat reopens it.
        if (openedSession == (sessionId to agentContext) && current.sessionId == sessionId) return
        openedSession = sessionId to agentContext
        // Stops observing the previous chat before the state is replaced, so its messages cannot
        // flow into the new one.
        sessionObserverJob?.cancel()
        sessionObserverJob = null
        // Results of share and study work started for the previous chat can now tell it is gone.
        chatContextGeneration += 1L
        // A new chat opened from a project ("chat/new?projectId=…") belongs to that project.
        val newChatProjectId = if (sessionId == null) savedStateHandle.get<String>("projectId") else null
        // A complete reset: only the network fields survive. An existing session locks private
        // mode, and web search follows the agent context, off by default.
        _state.value = ChatUiState(
            sessionId = sessionId,
            agentContext = agentContext,
            webSearchEnabled = agentContext?.webSearchEnabled ?: false,
            privateModeLocked = sessionId != null,
            networkQuality = current.networkQuality,
            networkAvailable = current.networkAvailable,
            projectId = newChatProjectId,
        )
        // Later draft writes go to the key of the chat just opened.
        currentDraftKey = chatDraftStorageKey(sessionId, newChatProjectId)
        restoreStoredDraft(sessionId, newChatProjectId)
        // A new chat has nothing stored to observe or load.
        if (sessionId == null) return
        observeSession(sessionId)
        viewModelScope.launch {
            val session = repository.getSession(sessionId)
            // A failed read of the stored agent context leaves it null rather than ending the
            // load.
            val storedContext = agentContext ?: runCatching { repository.getAgentChatContext(sessionId) }.getOrNull()
            // A branch shows where it came from, and the parent can be opened from there.
            val branchOrigin = session?.parentSessionId?.takeIf(String::isNotBlank)?.let { parentId ->
                val parent = repository.getSession(parentId)
                // The parent may no longer exist. Its title is then empty and parentAvailable is
                // false, so the screen cannot open it.
                ChatBranchOrigin(
                    parentSessionId = parentId,
                    parentTitle = parent?.title.orEmpty(),
                    sourceMessageId = session.branchedFromMessageId.orEmpty(),
                    sourcePreview = session.branchedFromMessageId?.let { repository.getLocalMessage(it) }?.let(::branchSourcePreview).orEmpty(),
                    parentAvailable = parent != null,
                )
            }
            // The user may have opened another chat while this loaded; the metadata is applied
            // only if this session is still shown.
            _state.update { state ->
                if (state.sessionId != sessionId) return@update state
                state.copy(
                    title = session?.title ?: state.title,
                    projectId = session?.projectId,
                    agentContext = storedContext,
                    branchOrigin = branchOrigin,
                )
            }
            // Failures of the history refresh are ignored; the stored messages keep showing.
            if (refreshHistory) runCatching { repository.refreshSessionHistoryIfStale(sessionId) }
        }
    }

    /** Observes the stored messages and branch metadata of [sessionId] while it is the open session. */
    private fun observeSession(sessionId: String) {
        // Both observers run as children of one job, so a single cancel ends them together.
        sessionObserverJob?.cancel()
        sessionObserverJob = viewModelScope.launch {
            launch { ChatSessionObserver(this@ChatViewModel).observe(sessionId) }
            ChatSessionMessageObserver(this@ChatViewModel).invoke(sessionId)
        }
    }

    fun setWebSearchEnabled(enabled: Boolean) {
        // effectiveChatWebSearchEnabled weighs the request against private mode, so the toggle
        // cannot enable a search that private mode forbids.
        _state.update { it.copy(webSearchEnabled = effectiveChatWebSearchEnabled(enabled, it.privateModeEnabled)) }
    }

    fun setDetailedAnswerEnabled(enabled: Boolean) {
        _state.update { it.copy(detailedAnswerEnabled = enabled) }
    }

    /** Attaches a page address to the next message; null removes it. */
    fun setUrlAttachment(url: String?) {
        // A blank or whitespace-only address removes the attachment.
        draftMutationGeneration += 1L
        _state.update { it.copy(urlAttachment = url?.trim()?.takeIf(String::isNotBlank)) }
    }

    /** Prepares a picked or photographed image and adds it to the composer, up to four images. */
    fun attachImage(uri: Uri) {
        // A tap while another attachment is being prepared is ignored.
        if (attachmentJob?.isActive == true) return
        val attemptId = ++attachmentAttemptId
        attachmentJob = viewModelScope.launch {
            // Every local copy made for the image is remembered, so a failure can delete them all.
            val createdLocalUris = linkedSetOf<String>()
            var ticket: PrivateMemoryUploadTicket? = null
            // Any old error is cleared and the composer shows an image upload without a percentage
            // yet.
            _state.update { it.copy(uploading = true, attachmentUploadIsImage = true, attachmentUploadProgress = null, error = null) }
            try {
                val privateMode = _state.value.privateModeEnabled
                // Private mode decides the kind of upload ticket here, at the start. A switch
                // during the upload does not change it.
                ticket = (if (privateMode) memoryRepository.beginPrivateUpload() else memoryRepository.beginPendingAttachmentUpload()).getOrThrow()
                // Reading and preparing the image does blocking file work, so it runs on the IO
                // dispatcher.
                val (filename, prepared) = withContext(Dispatchers.IO) {
                    attachImageTextPair(uri, "Вложение", checkNotNull(ticket), createdLocalUris)
                }
                _state.update { it.copy(attachmentUploadName = filename) }
                val bytes = withContext(Dispatchers.IO) { preparedChatImageBytes(prepared) }
                // Progress from an attempt that has been superseded is dropped by
                // updateAttachmentProgress.
                val onProgress: (Long, Long) -> Unit = { sent, total ->
                    updateAttachmentProgress(attemptId, attachmentTransferPercent(sent, total))
                }
                val uploaded = (if (privateMode) {
                    memoryRepository.uploadPrivateFile(checkNotNull(ticket), bytes, filename, prepared.mimeType, listOf(prepared.localUri), onProgress)
                } else {
                    memoryRepository.uploadPendingAttachmentFile(checkNotNull(ticket), bytes, filename, prepared.mimeType, listOf(prepared.localUri), onProgress)
                }).getOrThrow()
                // A newer attempt or a removal took over while this one uploaded; its result is
                // not added.
                if (attemptId != attachmentAttemptId) return@launch
                // The server's filename wins unless it is blank, and the single preview points at
                // the prepared local copy.
                val attachment = ChatAttachment(
                    filename = uploaded.filename.ifBlank { filename },
                    text = null,
                    memoryFileId = uploaded.id,
                    isImage = true,
                    localImageUri = prepared.localUri,
                    imagePreviews = listOf(ChatImagePreview(filename, prepared.localUri)),
                )
                _state.update { it.withAttachmentAdded(attachment) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                Log.w("ChatViewModel", "Unable to attach image", error)
                ticket?.let { memoryRepository.discardPrivateUpload(it) }
                deleteChatImageFiles(context, createdLocalUris)
                if (attemptId == attachmentAttemptId) _state.update { it.copy(error = readableAttachmentError(error)) }
            } finally {
                // Only the current attempt clears the uploading flags, so a superseded one cannot
                // hide a newer upload's progress.
                if (attemptId == attachmentAttemptId) {
                    attachmentJob = null
                    _state.update { it.copy(uploading = false, attachmentUploadProgress = null, attachmentUploadName = null) }
                }
            }
        }
    }

    /** Uploads a picked document to memory and adds it to the composer once the server holds it. */
    fun attachDocument(uri: Uri) {
        if (attachmentJob?.isActive == true) return
        val attemptId = ++attachmentAttemptId
        attachmentJob = viewModelScope.launch {
            // Ref boxes let the helpers fill in the ticket and the cached copy, so the error path
            // can undo both.
            val ticket = Ref.ObjectRef<PrivateMemoryUploadTicket?>()
            val createdLocalDocumentUri = Ref.ObjectRef<String?>()
            _state.update { it.copy(uploading = true, attachmentUploadIsImage = false, attachmentUploadProgress = null, error = null) }
            try {
                val privateMode = _state.value.privateModeEnabled
                ticket.element = (if (privateMode) memoryRepository.beginPrivateUpload() else memoryRepository.beginPendingAttachmentUpload()).getOrThrow()
                val filename = withContext(Dispatchers.IO) {
                    // The namer runs on IO because asking the provider for the display name is a
                    // blocking query.
                    ChatDocumentFileNamer(null, null, this@ChatViewModel, uri, "Вложение").name()
                }
                _state.update { it.copy(attachmentUploadName = filename) }
                val (bytes, mimeType) = withContext(Dispatchers.IO) {
                    // The loader returns the bytes and a MIME type, with application/octet-stream
                    // as the fallback.
                    ChatDocumentLoader(this@ChatViewModel, uri, null, true, filename, "application/octet-stream").load()
                }
                // Gives the document a local URI, which may be a cached copy recorded in
                // createdLocalDocumentUri.
                val localDocumentUri = withContext(Dispatchers.IO) {
                    resolveLocalDocumentUri(null, uri, null, this@ChatViewModel, privateMode, ticket, filename, bytes, createdLocalDocumentUri)
                }
                val onProgress: (Long, Long) -> Unit = { sent, total ->
                    updateAttachmentProgress(attemptId, attachmentTransferPercent(sent, total))
                }
                val uploaded = (if (privateMode) {
                    memoryRepository.uploadPrivateFile(checkNotNull(ticket.element), bytes, filename, mimeType, listOf(localDocumentUri), onProgress)
                } else {
                    memoryRepository.uploadPendingAttachmentFile(checkNotNull(ticket.element), bytes, filename, mimeType, listOf(localDocumentUri), onProgress)
                }).getOrThrow()
                // A superseded attempt adds nothing.
                if (attemptId != attachmentAttemptId) return@launch
                // Seeds the local document cache with the uploaded bytes before the attachment
                // appears in the composer.
                withContext(Dispatchers.IO) { ChatDocumentCacheSeeder(this@ChatViewModel, uploaded, filename, bytes).seed() }
                // The server's extracted text goes with the attachment, which sendInternal checks
                // when it chooses the extracted-document instruction.
                val attachment = ChatAttachment(
                    filename = uploaded.filename.ifBlank { filename },
                    text = uploaded.textContent,
                    memoryFileId = uploaded.id,
                    localDocumentUri = localDocumentUri,
                    documentMimeType = mimeType,
                )
                _state.update { it.withAttachmentAdded(attachment) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                Log.w("ChatViewModel", "Unable to attach document", error)
                // Gives back the ticket and deletes the cached copy. The error shows only if this
                // attempt is still the current one.
                ticket.element?.let { memoryRepository.discardPrivateUpload(it) }
                deleteCachedChatDocument(context, createdLocalDocumentUri.element)
                if (attemptId == attachmentAttemptId) _state.update { it.copy(error = readableAttachmentError(error)) }
            } finally {
                if (attemptId == attachmentAttemptId) {
                    attachmentJob = null
                    _state.update { it.copy(uploading = false, attachmentUploadProgress = null, attachmentUploadName = null) }
                }
            }
        }
    }

    /** Removes one photo of the image attachment; the rest are combined again and re-uploaded. */
    fun removeImagePreview(image: ChatImagePreview) {
        // Finds the image attachment that holds this photo; if none does, nothing happens.
        val current = _state.value.composerAttachments().firstOrNull { attachment ->
            attachment.isImage && attachment.imagePreviews.any { it.localUri == image.localUri }
        } ?: return
        val remaining = current.imagePreviews.filterNot { it.localUri == image.localUri }
        // Removing the last photo removes the whole attachment. Its server file is deleted in the
        // background and its local files at once.
        if (remaining.isEmpty()) {
            _state.update { it.withoutAttachment(current) }
            current.memoryFileId?.let { fileId -> viewModelScope.launch { memoryRepository.deleteFileEventually(fileId) } }
            deleteChatImageFiles(context, imageAttachmentLocalUris(current))
            return
        }
        // Any running attachment work is cancelled and a new attempt id taken, so the old job's
        // results are ignored in favour of the recombination.
        attachmentJob?.cancel()
        val attemptId = ++attachmentAttemptId
        attachmentJob = viewModelScope.launch {
            removeImageAttachment(current, _state.value.privateModeEnabled, attemptId, remaining, image.localUri)
        }
    }

    /** Drops a file that is still uploading or failed, with its queued work. */
    fun removeAttachmentTransfer(transferId: String) {
        // While the id is in the removing set, concurrent work can see the transfer is going away.
        removingAttachmentTransferIds += transferId
        // Its auto-retry and any blocked provider read are cancelled first, so neither can revive
        // the transfer.
        attachmentAutoRetryJobs.remove(transferId)?.cancel()
        activeDocumentProviderReads.remove(transferId)?.cancel()
        queuedDocumentAttachments.remove(transferId)
        attachmentTransferRequests.remove(transferId)
        _state.update { it.withoutAttachmentTransfer(transferId) }
        removingAttachmentTransferIds -= transferId
        // The freed slot goes to the next waiting document.
        attachNextQueuedDocument()
    }

    /** Builds the course a study reply describes and opens it once it is stored. */
    fun openStudyCourse(message: ChatMessage, course: GeneratedStudyCourse, onOpenCourse: (String) -> Unit) {
        // The generation is captured now, so the course work can tell whether the user left this
        // chat before it opens.
        val generation = chatContextGeneration
        viewModelScope.launch { runStudyCourseFromChat(message, course, generation, onOpenCourse) }
    }

    fun dismissAiResponseReport() {
        _state.update { it.copy(aiResponseReportTarget = null, aiResponseReportSubmitting = false, aiResponseReportError = null) }
    }

    /** Sends the complaint about the answer the report dialog was opened for. */
    fun submitAiResponseReport(reason: AiResponseReportReason, details: String) {
        val current = _state.value
        val target = current.aiResponseReportTarget
        // The gate returns early when there is no target or a submission is already running.
        if (!canSubmitAiResponseReport(target, reason, current.aiResponseReportSubmitting)) return
        _state.update { it.copy(aiResponseReportSubmitting = true, aiResponseReportError = null) }
        viewModelScope.launch {
            val request = buildAiResponseReportRequest(checkNotNull(target), reason, details, BuildConfig.VERSION_NAME)
            // A network or server error is caught as a failed result and shown as a message, not
            // thrown.
            val sent = runCatching {
                api.submitFeedback(request, AuthSessionTag(tokenStore.currentSession().epoch))
            }
            // Success closes the dialog and shows a thank-you; failure keeps it open with an error
            // so the user can try again.
            _state.update { state ->
                if (sent.isSuccess) {
                    state.copy(aiResponseReportTarget = null, aiResponseReportSubmitting = false, feedback = "Спасибо, жалоба отправлена")
                } else {
                    state.copy(aiResponseReportSubmitting = false, aiResponseReportError = "Не удалось отправить жалобу. Попробуй ещё раз.")
                }
            }
        }
    }

    // ---- Private mode and the shared link ----

    /** Switches private mode while the chat has no message yet; the composer's files follow it. */
    fun setPrivateModeEnabled(enabled: Boolean) {
        val current = _state.value
        // Ignored once the chat is locked, while a send runs, or when the mode already has the
        // requested value.
        if (current.privateModeLocked || current.sending || current.privateModeEnabled == enabled) return
        val attachments = current.composerAttachments()
        val transitionId = ++privateModeTransitionId
        // The previous transition is cancelled. With the increasing id, togglePrivateModeWork can
        // tell whether it is still the latest.
        privateModeTransitionJob?.cancel()
        privateModeTransitionJob = viewModelScope.launch {
            // Only attachments already uploaded, those with a memory file id, need moving between
            // storage kinds.
            togglePrivateModeWork(
                fileAttachments = attachments.filter { it.memoryFileId != null },
                enabled = enabled,
                attachments = attachments,
                attachmentMutationId = attachmentAttemptId,
                transitionId = transitionId,
            )
        }
    }

    /**
     * Creates the chat's shared link for the share sheet. A link that arrives after the chat was
     * changed is revoked again rather than shared.
     */
    fun shareChat() {
        val snapshot = _state.value
        // A new chat without an id cannot be shared.
        val sessionId = snapshot.sessionId ?: return
        // Only one link request runs at a time.
        if (snapshot.creatingSharedLink) return
        // The generation is captured before the request, to detect that the user moved on.
        val generation = chatContextGeneration
        _state.update { it.copy(creatingSharedLink = true) }
        viewModelScope.launch {
            val result = requestSharedChatLink(sessionId, snapshot)
            val link = result.getOrNull()
            // When the chat changed or the coroutine stopped while the link was made, the link is
            // revoked instead of shared.
            if (link != null &&
                shouldRevokeCompletedSharedLink(sessionId, _state.value.sessionId, generation, chatContextGeneration, isActive)
            ) {
                revokeStaleSharedChatLink(link.sessionId)
                _state.update { it.copy(creatingSharedLink = false) }
                return@launch
            }
            // On failure the link is null and the error message replaces the current one; without
            // a message the current error stays.
            _state.update { state ->
                state.copy(
                    creatingSharedLink = false,
                    sharedLinkToShare = link,
                    error = result.exceptionOrNull()?.message ?: state.error,
                )
            }
        }
    }

    /** The share sheet was opened for [sharedLinkToShare][ChatUiState.sharedLinkToShare]. */
    fun onSharedLinkShown() {
        _state.update { it.copy(sharedLinkToShare = null) }
    }

    // ---- Pins, rating, report ----

    fun toggleMessagePinned(message: ChatMessage) {
        // The toggle runs in a coroutine; the store's result decides what is shown.
        viewModelScope.launch { applyMessagePinnedToggle(message) }
    }

    fun unpinAllMessages() {
        // A chat without an id has no pins.
        val sessionId = _state.value.sessionId ?: return
        viewModelScope.launch { unpinAllMessagesOf(_state.value, sessionId) }
    }

    /** Sets or clears the thumbs rating of an answer and sends it; a failed send restores the last confirmed one. */
    fun toggleAiResponseRating(message: ChatMessage, rating: AiResponseRating) {
        val current = _state.value
        // A message that cannot be rated, such as in private mode, gets a null target and nothing
        // happens.
        val target = aiResponseRatingTarget(
            message,
            current.sessionId,
            current.privateModeEnabled,
            assistantResponseTurnIndex(current.messages, message.id),
        ) ?: return
        // The key falls back to the open session when the message carries no session id.
        val key = aiResponseRatingStateKey(message.id, message.sessionId ?: current.sessionId)
        // toggledAiResponseRating works out the next value from the current one; tapping the same
        // thumb presumably clears it.
        val next = toggledAiResponseRating(current.aiResponseRatings[key], rating)
        // Shown at once, before the server answers.
        _state.update { it.copy(aiResponseRatings = it.aiResponseRatings.withAiResponseRating(key, next)) }
        viewModelScope.launch {
            val sent = runCatching {
                api.submitAiResponseRating(
                    buildAiResponseRatingRequest(target, next, BuildConfig.VERSION_NAME),
                    AuthSessionTag(tokenStore.currentSession().epoch),
                )
            }
            // Success records the value as confirmed. Failure restores the last confirmed value,
            // or no rating when none was ever confirmed.
            _state.update { state ->
                if (sent.isSuccess) {
                    state.copy(confirmedAiResponseRatings = state.confirmedAiResponseRatings.withAiResponseRating(key, next))
                } else {
                    state.copy(aiResponseRatings = state.aiResponseRatings.withAiResponseRating(key, state.confirmedAiResponseRatings[key]))
                }
            }
        }
    }

    fun openAiResponseReport(message: ChatMessage) {
        val current = _state.value
        // A message without a report target opens nothing.
        val target = aiResponseReportTarget(message, current.sessionId, current.privateModeEnabled) ?: return
        _state.update { it.copy(aiResponseReportTarget = target, aiResponseReportError = null) }
    }

    // ---- Attachments ----

    fun removeAttachment() {
        // Only the single attachment field is handled here; transfers go through
        // removeAttachmentTransfer.
        val attachment = _state.value.attachment ?: return
        // The running job is cancelled and the attempt id bumped, so a late upload cannot put the
        // attachment back.
        attachmentJob?.cancel()
        attachmentJob = null
        attachmentAttemptId += 1L
        // The retry offer is dropped when it refers to the attachment just removed.
        if (shouldInvalidateRetryForRemovedAttachment(retryableAttachment, attachment)) retryableAttachment = null
        _state.update { it.withoutAttachment(attachment).copy(uploading = false, attachmentUploadProgress = null) }
    }

    fun retryAttachment() {
        // Only one attachment is kept for retry, and taking it clears the offer.
        val attachment = retryableAttachment ?: return
        retryableAttachment = null
        _state.update { it.withAttachmentAdded(attachment).copy(attachmentRetryAvailable = false, error = null) }
    }

    internal fun retryAttachment(transferId: String) {
        // The failed transfer waits again with no error and no retry button.
        updateAttachmentTransfer(transferId) { transfer ->
            transfer.copy(stage = ChatAttachmentTransferStage.Waiting, errorMessage = null, retryAvailable = false)
        }
        // An id already queued is not added again.
        if (transferId !in queuedDocumentAttachments) queuedDocumentAttachments.addLast(transferId)
        attachNextQueuedDocument()
    }

    internal fun updateAttachmentTransfer(transferId: String, transform: (ChatAttachmentTransfer) -> ChatAttachmentTransfer) {
        // An unknown id leaves the state unchanged.
        _state.update { state ->
            val transfer = state.attachmentTransfers.firstOrNull { it.id == transferId } ?: return@update state
            state.withAttachmentTransfer(transform(transfer))
        }
    }

    // True only for the current attempt and a transfer still listed in the state.
    internal fun attachmentTransferIsCurrent(transferId: String?, attemptId: Long): Boolean =
        attemptId == attachmentAttemptId && _state.value.attachmentTransfers.any { it.id == transferId }

    internal fun attachNextQueuedDocument() {
        // While an attachment job runs, the queue waits.
        if (attachmentJob?.isActive == true) return
        // Takes the oldest waiting id; an empty queue ends here.
        val next = queuedDocumentAttachments.pollFirst() ?: return
        // Only the stage changes to Uploading here.
        updateAttachmentTransfer(next) { it.copy(stage = ChatAttachmentTransferStage.Uploading) }
    }

    /** Keeps the process alive while attachments upload outside private mode. */
    internal fun handleAttachmentBackgroundWork(snapshot: AttachmentBackgroundWorkSnapshot) {
        // The lease is taken with the attachment kind, so the notification names the right work.
        if (snapshot.shouldProtect) {
            backgroundWorkKind = ChatBackgroundWorkKind.Attachment
            backgroundExecutionLease.ensureAcquired()
        } else if (!streamingCoordinator.hasActiveJob) {
            backgroundExecutionLease.release()
        }
    }

    /** Size in bytes the provider reports for [uri], or null when it reports none. */
    internal fun fileSize(uri: Uri, cancellationSignal: CancellationSignal? = null): Long? =
        queryOpenable(uri, OpenableColumns.SIZE, cancellationSignal) { cursor, index ->
            cursor.getLong(index).takeIf { !cursor.isNull(index) && it >= 0L }
        }

    /** Display name the provider reports for [uri], or null when it reports none. */
    internal fun fileName(uri: Uri, cancellationSignal: CancellationSignal? = null): String? =
        queryOpenable(uri, OpenableColumns.DISPLAY_NAME, cancellationSignal) { cursor, index ->
            cursor.getString(index)?.takeIf { it.isNotBlank() }
        }

    // Shared by fileSize and fileName: queries a single column and reads the first row only.
    private fun <T> queryOpenable(
        uri: Uri,
        column: String,
        cancellationSignal: CancellationSignal?,
        read: (Cursor, Int) -> T?,
    ): T? = runCatching {
        // use closes the cursor. runCatching turns any failure, such as a provider that refuses
        // access or a cancelled signal, into null.
        context.contentResolver.query(uri, arrayOf(column), null, null, null, cancellationSignal)?.use { cursor ->
            val index = cursor.getColumnIndex(column)
            // A missing column or an empty cursor also gives null.
            if (index >= 0 && cursor.moveToFirst()) read(cursor, index) else null
        }
    }.getOrNull()

    internal fun updateAttachmentProgress(attemptId: Long, percent: Int?) {
        // Progress from a superseded attempt is dropped.
        if (attemptId != attachmentAttemptId) return
        _state.update { it.copy(attachmentUploadProgress = percent) }
    }

    /** True while the composer still holds exactly the expected attachments and file ids. */
    internal fun attachmentSetIsCurrent(expectedIdentityKeys: Set<String>, expectedFileIds: Set<String>): Boolean {
        // Compared as sets of identity keys and cleanup file ids, so order does not matter but any
        // addition or removal does.
        val current = _state.value.composerAttachments()
        return current.map { it.identityKey() }.toSet() == expectedIdentityKeys &&
            current.mapNotNull { attachmentFileIdForCleanup(it) }.toSet() == expectedFileIds
    }

    /**
     * Stores the composer's ready attachments for the account and route, or removes the stored
     * draft when there are none. False when the account changed or the store refused the write.
     */
    internal suspend fun persistReadyAttachmentDraft(
        accountHash: String,
        route: PendingChatAttachmentRoute,
        attachments: List<ChatAttachment>,
        attachmentMutationId: Long,
        tokenSession: AuthSessionSnapshot,
    ): Boolean {
        // Attachments that cannot be stored drop out here.
        val stored = attachments.mapNotNull { it.toStoredChatAttachment() }
        // With nothing storable the stored draft is removed. True means the account still matched;
        // the removal itself is not checked.
        if (stored.isEmpty()) {
            return tokenStore.withMatchingActiveSession(tokenSession) {
                pendingChatAttachmentStore.remove(accountHash, route)
                persistedAttachmentDraft = null
                true
            } == true
        }
        // The first stored attachment becomes the main one and the rest follow. The mutation id
        // records which attempt produced the draft.
        val draft = PendingChatAttachmentDraft(
            accountHash = accountHash,
            route = route,
            attachment = stored.first(),
            additionalAttachments = stored.drop(1),
            mutationId = attachmentMutationId,
            savedAtMillis = System.currentTimeMillis(),
        )
        // A null result means the account changed or the store refused, and the in-memory copy is
        // left as it was.
        val saved = tokenStore.withMatchingActiveSession(tokenSession) { pendingChatAttachmentStore.save(draft) }
        if (saved != null) persistedAttachmentDraft = draft
        return saved != null
    }

    /** Private mode keeps nothing on the device: the stored attachment draft is dropped. */
    internal fun transferPersistedAttachmentToPrivate(): Boolean {
        // Nothing stored means nothing to remove.
        val draft = persistedAttachmentDraft ?: return true
        // Counts as removed if the entry matched and was deleted, or if it is no longer in the
        // store at all.
        val removed = pendingChatAttachmentStore.removeIfMatches(draft) || draft !in pendingChatAttachmentStore.all()
        if (removed) persistedAttachmentDraft = null
        return removed
    }

    /** Private mode keeps no stored composer draft; leaving it stores the current text again. */
    internal fun persistDraftForPrivateMode(enabled: Boolean, draft: String) {
        // In private mode, or with a blank draft, the stored entry is removed; otherwise it is
        // written under the current key.
        draftPreferences.edit().apply {
            if (enabled || draft.isBlank()) removeChatDraft(currentDraftKey) else putChatDraft(currentDraftKey, draft)
        }.apply()
    }

    /** Gives back a document read grant unless the composer or a pending draft still points at it. */
    internal fun releaseChatDocumentReadPermissionUnlessRetained(rawUri: String) {
        // The grant is kept while the composer or any pending document draft still refers to the
        // URI, as original or as staged copy.
        val inComposer = _state.value.composerAttachments().any { it.localDocumentUri == rawUri }
        val inDrafts = pendingLocalChatDocumentStore.all().any { it.localUri == rawUri || it.stagedLocalUri == rawUri }
        if (!inComposer && !inDrafts) releaseChatDocumentReadPermission(context, rawUri)
    }

    /** Opens the picked document; [signal] aborts a provider that blocks. */
    internal fun openDocumentProviderInput(sourceUri: Uri, signal: CancellationSignal): InputStream {
        // The signal lets a provider that blocks be aborted. A null descriptor is treated as a
        // cancelled preparation.
        val asset = context.contentResolver.openAssetFileDescriptor(sourceUri, "r", signal)
            ?: throw IOException("Подготовка файла отменена")
        // The stream is handed out together with its descriptor.
        return DocumentProviderInputStream(asset, asset.createInputStream())
    }

    /** Marks a queued document as failed; the user can retry it unless the failure is final. */
    internal fun failPendingDocumentQueuePreparation(preparation: PendingDocumentQueuePreparation, error: Throwable) {
        // The error text is readable for the user, and retry is offered only when
        // isRetryableAttachmentFailure allows it.
        updateAttachmentTransfer(preparation.transferId) { transfer ->
            transfer.copy(
                stage = ChatAttachmentTransferStage.Error,
                errorMessage = readableAttachmentError(error),
                retryAvailable = isRetryableAttachmentFailure(error),
            )
        }
        // The queue moves on to the next document despite the failure.
        attachNextQueuedDocument()
    }

    /** Stores a staged document as the account's pending draft and adds it to the composer. */
    internal suspend fun commitPendingDocumentQueueStageResult(
        preparation: PendingDocumentQueuePreparation,
        draft: PendingLocalChatDocumentDraft,
        stagedResult: Any?,
        accountHash: String,
        expectedSession: AuthSessionSnapshot,
    ) {
        // Each check that fails throws the same cancellation-style IOException: a result of the
        // wrong type, a changed account, or a refused save.
        val staged = stagedResult as? StagedPendingDocumentQueueItem ?: throw IOException("Подготовка файла отменена")
        if (!isExpectedSessionActive(expectedSession)) throw IOException("Подготовка файла отменена")
        // The draft is written for the current account with the staged name and local copy.
        val committed = draft.copy(accountHash = accountHash, filename = staged.filename, localUri = staged.localUri)
        // A refused save also fails the stage, so the composer never shows a document without a
        // stored draft.
        pendingLocalChatDocumentStore.save(committed) ?: throw IOException("Подготовка файла отменена")
        // queueOrder keeps queued documents in the order they were picked.
        val attachment = ChatAttachment(
            filename = staged.filename,
            text = null,
            localDocumentUri = staged.localUri,
            documentMimeType = staged.reportedType,
            queueOrder = preparation.queueOrder,
        )
        _state.update { it.withAttachmentAdded(attachment) }
        // The identity key links the finished transfer to its attachment in the composer.
        updateAttachmentTransfer(preparation.transferId) { transfer ->
            transfer.copy(stage = ChatAttachmentTransferStage.Ready, attachmentIdentityKey = attachment.identityKey())
        }
        // The next queued document gets its turn.
        attachNextQueuedDocument()
    }

    /** Puts a persisted attachment back into the ready state, unless another send replaced the in-flight draft. */
    internal fun restorePersistedAttachmentWithSession(
        ready: PendingChatAttachmentDraft,
        inFlight: PendingChatAttachmentDraft?,
    ): PendingChatAttachmentSaveResult? =
        pendingChatAttachmentStore.save(ready) {
            // The ready draft is saved only if there was no in-flight draft or it is still stored,
            // meaning no later send has replaced it.
            inFlight == null || inFlight in pendingChatAttachmentStore.all()
        }?.also { persistedAttachmentDraft = ready }

    /** After the server refused a send before streaming, the attachment returns to the composer draft. */
    internal suspend fun restorePersistedAttachmentAfterRejectedSend(
        inFlight: PendingChatAttachmentDraft?,
        requestSession: AuthSessionSnapshot,
    ): Boolean {
        // Without an in-flight draft there is nothing to restore.
        val draft = inFlight ?: return false
        // The draft goes back to Ready without its send envelope, as before the send.
        val ready = draft.copy(state = PendingChatAttachmentState.Ready, sendEnvelope = null)
        return restorePersistedAttachmentInExpectedSession(requestSession, ready, draft) != null
    }

    // ---- Tool calls ----

    internal fun isHealthTool(name: String): Boolean = name.startsWith("health_")

    // Matched by name prefix only.
    internal fun isRemindersTool(name: String): Boolean = name.startsWith("reminders_")

    internal fun isCalendarTool(name: String): Boolean = name.startsWith("calendar_")

    // A calendar tool counts as read-only if its name contains list, read or agenda. For example
    // "calendar_list_events" reads, while "calendar_create_event" needs write.
    internal fun isCalendarReadTool(name: String): Boolean =
        isCalendarTool(name) && (name.contains("list") || name.contains("read") || name.contains("agenda"))

    internal suspend fun readCalendarToolResult(args: Map<String, String>): Map<String, Any?> {
        // Without a start in the arguments the window begins now.
        val from = calendarToolStartMillis(args) ?: System.currentTimeMillis()
        // One day from the start: DAY_MILLIS is 86,400,000 ms, so a 09:00 start reads until 09:00
        // the next day.
        val events = calendarRepository.eventsBetween(from, from + DAY_MILLIS)
        // Only title, start and end of each event go back to the model.
        return mapOf("events" to events.map { mapOf("title" to it.title, "start" to it.startTime, "end" to it.endTime) })
    }

    internal suspend fun createCalendarToolResult(args: Map<String, String>): Map<String, Any?> {
        // Without a start, no event is created and the model gets an error.
        val start = calendarToolStartMillis(args) ?: return mapOf("ok" to false, "error" to "missing_start")
        // The title falls back to the text argument; both missing gives an empty title.
        val title = args["title"].orEmpty().ifBlank { args["text"].orEmpty() }
        // Each event lasts one hour (HOUR_MILLIS, 3,600,000 ms).
        val id = calendarRepository.createEvent(title, start, start + HOUR_MILLIS, args["notes"], args["location"])
        // ok mirrors the repository's Result; the id is null on failure.
        return mapOf("ok" to id.isSuccess, "id" to id.getOrNull())
    }

    private fun handleToolCall(
        chunk: ChatStreamChunk.ToolCall,
        serverSession: String,
        assistantId: String,
        requestSession: AuthSessionSnapshot,
        visibleUserText: String,
    ) {
        _state.update { it.copy(toolStatuses = it.toolStatuses + (chunk.id to ToolStatus(chunk.name))) }
        when {
            isHealthTool(chunk.name) && !shouldAllowHealthToolForContext(_state.value.agentContext, visibleUserText) ->
                rejectIrrelevantHealthToolCall(chunk, serverSession, assistantId, requestSession)
            isHealthTool(chunk.name) -> handleHealthToolCall(chunk, serverSession, assistantId, requestSession)
            isCalendarTool(chunk.name) -> handleCalendarToolCall(chunk, serverSession, assistantId, requestSession)
            isRemindersTool(chunk.name) -> handleReminderToolCall(chunk, serverSession, assistantId, requestSession)
        }
    }

    internal fun handleHealthToolCall(
        chunk: ChatStreamChunk.ToolCall,
        serverSession: String,
        assistantId: String,
        requestSession: AuthSessionSnapshot,
    ) {
        // Registered before the coroutine starts, so the call is active from the moment delivery
        // begins.
        pendingHealthToolCallIds += chunk.id
        viewModelScope.launch {
            deliverHealthToolCall(
                requestIsActive = { chunk.id in pendingHealthToolCallIds },
                model = this@ChatViewModel,
                expectedSession = requestSession,
                chunk = chunk,
                sessionId = serverSession,
            )
            // Removed after delivery, whatever its result.
            pendingHealthToolCallIds -= chunk.id
        }
    }

    // Calendar and reminder calls share one path and one consent.
    internal fun handleCalendarToolCall(
        chunk: ChatStreamChunk.ToolCall,
        serverSession: String,
        assistantId: String,
        requestSession: AuthSessionSnapshot,
    ) = startCalendarToolCall(chunk, serverSession, assistantId, requestSession)

    internal fun handleReminderToolCall(
        chunk: ChatStreamChunk.ToolCall,
        serverSession: String,
        assistantId: String,
        requestSession: AuthSessionSnapshot,
    ) = startCalendarToolCall(chunk, serverSession, assistantId, requestSession)

    /**
     * Runs a calendar or reminders tool call at once when the calendar consent and the system
     * permissions it needs are in place; otherwise asks for them (one request for the calls that
     * come while it is open) and holds the call until the answer or its execution deadline.
     */
    private fun startCalendarToolCall(
        chunk: ChatStreamChunk.ToolCall,
        serverSession: String,
        assistantId: String,
        requestSession: AuthSessionSnapshot,
    ) {
        // The deadlines are counted from now. Only the execution deadline is kept with the call.
        val deadlines = calendarClientToolDeadlines(System.currentTimeMillis())
        val call = PendingCalendarToolCall(chunk, serverSession, assistantId, requestSession, deadlines.executionAtMillis)
        // Registered before anything else, so the deadline job, the execution and the permission
        // answer all find the same entry.
        pendingCalendarToolCalls[chunk.id] = call
        // The deadline job runs alongside; if the call is still pending at its deadline it is
        // presumably expired through expireCalendarToolCall.
        viewModelScope.launch { with(CalendarToolCallDeadlineJob(call, this@ChatViewModel)) { invoke() } }
        // Read tools and the due-today reminders list need read access only. Every other calendar
        // or reminder call, such as adding a reminder, needs write.
        val requiresWrite = !isCalendarReadTool(chunk.name) && chunk.name != "reminders_list_due_today"
        // With consent and permissions in place the call runs at once and no dialog is shown.
        if (canExecuteCalendarCall(requiresWrite)) {
            executeCalendarToolCall(call)
            return
        }
        // Read before the call is added, to know whether a dialog is already open for an earlier
        // call.
        val requestAlreadyPending = callsAwaitingCalendarPermission.isNotEmpty()
        callsAwaitingCalendarPermission[chunk.id] = requiresWrite
        // Joins the call to the open request, or opens a new one. requiresWrite is merged so one
        // request can cover the calls that write.
        _state.update { state ->
            val batch = mergeCalendarPermissionBatch(
                state.calendarPermissionRequestId,
                state.calendarPermissionRequestRequiresWrite,
                requestAlreadyPending,
                requiresWrite,
            )
            state.copy(calendarPermissionRequestId = batch.requestId, calendarPermissionRequestRequiresWrite = batch.requiresWrite)
        }
    }

    // Checks the in-app disclosure together with the read permission, and the write permission
    // when the call needs it.
    private fun canExecuteCalendarCall(requiresWrite: Boolean): Boolean = canExecuteCalendarCallAfterPermissionResult(
        calendarRepository.isDisclosureV1Accepted(),
        calendarRepository.hasReadPermission(),
        calendarRepository.hasWritePermission(),
        requiresWrite,
    )

    private fun executeCalendarToolCall(call: PendingCalendarToolCall) {
        val reminders = isRemindersTool(call.chunk.name)
        viewModelScope.launch(
            block = calendarToolExecutionJobBlock {
                // A thrown error becomes an error map with its message, or "reminder_failed" or
                // "calendar_failed" when there is none.
                val result = runCatching {
                    if (reminders) reminderToolCallResult(this, call) else calendarToolCallResult(this, call.chunk)
                }.getOrElse { mapOf("ok" to false, "error" to (it.message ?: if (reminders) "reminder_failed" else "calendar_failed")) }
                // Delivered only if this path still owns the call; an expiry that came first has
                // already answered it.
                if (pendingCalendarToolCalls.remove(call.chunk.id) != null) {
                    deliverToolResult(call, result, if (reminders) "Напоминания обновлены" else "Календарь обновлён")
                }
            },
        )
    }

    /** Agrees to the in-app calendar disclosure, from the chat's consent dialog. */
    fun acceptCalendarDisclosure() {
        calendarRepository.acceptDisclosureV1()
    }

    /**
     * Goes on with the calls held for the calendar consent once the user answered it:
     * [launchedRequestRequiredWrite] tells whether the system request included write, null when
     * no request was launched ("Не сейчас"). A call the answer does not allow is answered as denied.
     */
    fun onCalendarPermissionResult(launchedRequestRequiredWrite: Boolean?) {
        // Whether the open request covered write.
        val requiresWrite = _state.value.calendarPermissionRequestRequiresWrite
        // Handles a read-only request that was launched while a call needing write had joined it.
        if (shouldRequestCalendarWriteAfterReadResult(
                calendarRepository.isDisclosureV1Accepted(),
                calendarRepository.hasReadPermission(),
                calendarRepository.hasWritePermission(),
                requiresWrite,
                launchedRequestRequiredWrite,
            )
        ) {
            // A call that writes joined after a read-only request was launched: ask once more, with write.
            _state.update { it.copy(calendarPermissionRequestId = mergeCalendarPermissionBatch(it.calendarPermissionRequestId, true, false, true).requestId) }
            // The held calls stay held until the second answer.
            return
        }
        // The request is settled, so its write flag is reset before the held calls are handled.
        _state.update { it.copy(calendarPermissionRequestRequiresWrite = false) }
        // A copy of the keys is iterated, so removals inside the loop do not disturb the
        // iteration.
        callsAwaitingCalendarPermission.keys.toList().forEach { id ->
            val callRequiresWrite = callsAwaitingCalendarPermission.remove(id) ?: return@forEach
            // The call expired meanwhile; nothing is sent.
            val call = pendingCalendarToolCalls[id] ?: return@forEach
            if (canExecuteCalendarCall(callRequiresWrite)) {
                executeCalendarToolCall(call)
            } else if (pendingCalendarToolCalls.remove(id) != null) {
                viewModelScope.launch {
                    deliverToolResult(call, mapOf("denied" to true, "reason" to "calendar_permission_denied"), "Доступ к календарю не выдан")
                }
            }
        }
    }

    private suspend fun deliverToolResult(call: PendingCalendarToolCall, result: Map<String, Any?>, summary: String) {
        // requestIsActive always holds, so only the retry limit and non-transport errors end the
        // delivery.
        val delivered = postToolResultWithRetry(
            chunkId = call.chunk.id,
            sid = call.serverSession,
            result = result,
            expectedSession = call.requestSession,
            requestIsActive = { true },
        )
        // The tool status shows the summary on success and a failure state otherwise.
        completeToolResultDelivery(call.chunk.id, call.chunk.name, summary, delivered)
    }

    internal fun expireCalendarToolCall(call: PendingCalendarToolCall) {
        // Removed from the waiting set first, so a late permission answer does not run it.
        callsAwaitingCalendarPermission.remove(call.chunk.id)
        // Another path already answered the call.
        if (pendingCalendarToolCalls.remove(call.chunk.id) == null) return
        viewModelScope.launch {
            deliverToolResult(call, mapOf("ok" to false, "error" to "timeout"), "Календарь не ответил вовремя")
        }
    }

    internal fun discardHealthToolCalls(assistantId: String) {
        // Clears every pending health id whatever the assistant id, so each running health
        // delivery stops at its next check.
        pendingHealthToolCallIds.clear()
    }

    internal fun discardCalendarToolCalls(assistantId: String) {
        // Drops only this reply's calls, without answering them.
        pendingCalendarToolCalls.values.removeAll { it.assistantId == assistantId }
        // Waiting entries whose call is gone are dropped too.
        callsAwaitingCalendarPermission.keys.retainAll(pendingCalendarToolCalls.keys)
    }

    /** Posts a tool result, trying again after transport failures while the request is active. */
    internal suspend fun postToolResultWithRetry(
        chunkId: String,
        sid: String,
        result: Map<String, Any?>,
        expectedSession: AuthSessionSnapshot,
        requestIsActive: () -> Boolean,
    ): Boolean {
        // Up to TOOL_RESULT_ATTEMPTS (3) tries. After each transport failure it waits 750 ms times
        // the try number: 750, 1,500 and 2,250 ms. The last wait comes before false is returned.
        repeat(TOOL_RESULT_ATTEMPTS) { attempt ->
            if (!requestIsActive()) return false
            val posted = runCatching { repository.postToolResult(chunkId, sid, result, expectedSession) }
            if (posted.isSuccess) return true
            val error = posted.exceptionOrNull()
            // Cancellation is rethrown rather than counted as a failure.
            if (error is CancellationException) throw error
            // A failure other than transport, such as a rejection, is not retried.
            if (error != null && !error.hasChatQueueTransportFailure()) return false
            delay(TOOL_RESULT_RETRY_MILLIS * (attempt + 1))
        }
        return false
    }

    internal fun completeToolResultDelivery(chunkId: String, toolName: String, summary: String, delivered: Boolean) {
        // Replaces this call's status with the delivered or failed form.
        _state.update { state ->
            state.copy(
                toolStatuses = state.toolStatuses + (
                    chunkId to toolStatusAfterDelivery(state.toolStatuses[chunkId], toolName, summary, delivered)
                    ),
            )
        }
    }

    // ---- Open loops ----

    internal suspend fun recordOpenLoop(chunk: ChatStreamChunk.OpenLoop, currentSession: String, assistantId: String) {
        // Private mode records no open loops.
        if (_state.value.privateModeEnabled) return
        // A failed write is only logged; the reply goes on.
        runCatching { openLoopRepository.add(chunk.text, chunk.category, currentSession, assistantId) }
            .onFailure { Log.w("ChatViewModel", "Unable to record open loop", it) }
    }

    // ---- Media generation ----

    internal suspend fun job(jobId: String, expectedSession: AuthSessionSnapshot): GenerationJobDto? =
        repository.getGenerationJob(jobId, expectedSession)

    internal fun persistPendingGeneration(
        jobId: String,
        assistantMessageId: String,
        mediaType: GeneratedMediaType,
        privateModeAtSend: Boolean,
        generationAccountHash: String,
        sendSessionSnapshot: AuthSessionSnapshot,
    ): Boolean {
        // Private generations are not stored, so they are not polled again after a restart.
        if (privateModeAtSend) return true
        // The type is stored as its lowercased name, for example "video" for Video, which
        // resumePendingGenerations reads back.
        return pendingMediaGenerationStore.save(
            PendingMediaGeneration(
                jobId = jobId,
                messageId = assistantMessageId,
                mediaType = mediaType.name.lowercase(),
                startedAtMillis = System.currentTimeMillis(),
                privateSession = privateModeAtSend,
                accountHash = generationAccountHash,
            ),
        )
    }

    private fun startGenerationPolling(
        jobId: String,
        mediaType: GeneratedMediaType,
        privateSession: Boolean,
        expectedSession: AuthSessionSnapshot,
        messageId: String,
        prompt: String,
    ) {
        // A job id that already has an active poller is not polled twice.
        if (generationPollers[jobId]?.isActive == true) return
        generationPollers[jobId] = viewModelScope.launch {
            pollGeneration(this, null, jobId, mediaType, privateSession, expectedSession, messageId, prompt)
        }
    }

    /** Polls again every generation job that was still running when the app last stopped. */
    internal fun resumePendingGenerations() {
        viewModelScope.launch {
            // Every stored generation is polled under the account signed in now.
            val session = tokenStore.currentSession()
            // The store is read on the IO dispatcher.
            val pending = withContext(Dispatchers.IO) { pendingMediaGenerationStore.all() }
            pending.forEach { generation ->
                val mediaType = if (generation.mediaType == "video") GeneratedMediaType.Video else GeneratedMediaType.Image
                // Stored generations are never private, and their prompt is not stored, so it is
                // passed empty.
                startGenerationPolling(generation.jobId, mediaType, false, session, generation.messageId, "")
            }
        }
    }

    internal fun cleanupGeneration(jobId: String) {
        // Stops tracking the job and removes it from the store, so it is not resumed again.
        generationPollers.remove(jobId)
        pendingMediaGenerationStore.remove(jobId)
    }

    internal fun removePendingGenerationPreference(jobId: String): Boolean = pendingMediaGenerationStore.remove(jobId)

    internal fun stopUncommittedGeneration(jobId: String, messageId: String) {
        // Stops tracking and clears the progress, but leaves the stored entry.
        generationPollers.remove(jobId)
        clearMediaGenerationProgress(messageId)
    }

    internal fun acquireGenerationForegroundProtection(jobId: String, mediaType: GeneratedMediaType, privateSession: Boolean) {
        // Only when the response may be kept alive in the background, which
        // shouldKeepResponseAliveInBackground decides from the private flag.
        if (!shouldKeepResponseAliveInBackground(privateSession)) return
        // The notification's wording follows the media type.
        backgroundWorkKind = if (mediaType == GeneratedMediaType.Video) ChatBackgroundWorkKind.VideoGeneration else ChatBackgroundWorkKind.ImageGeneration
        backgroundExecutionLease.ensureAcquired()
    }

    internal suspend fun applyGeneratedMedia(
        messageId: String,
        mediaType: GeneratedMediaType,
        url: String,
        prompt: String,
        expectedSession: AuthSessionSnapshot,
    ): Boolean {
        // An account switch leaves the message untouched and returns false.
        if (!isExpectedSessionActive(expectedSession)) return false
        clearMediaGenerationProgress(messageId)
        // A message no longer on screen is read from the store; a missing message returns false.
        val message = _state.value.messages.firstOrNull { it.id == messageId }
            ?: repository.getLocalMessage(messageId)
            ?: return false
        // Only the field of the generated type takes the URL. A blank prompt keeps the earlier
        // one.
        val updated = message.copy(
            imageUrl = if (mediaType == GeneratedMediaType.Image) url else message.imageUrl,
            videoUrl = if (mediaType == GeneratedMediaType.Video) url else message.videoUrl,
            isGeneratingMedia = false,
            generatedMediaType = mediaType,
            mediaPrompt = prompt.ifBlank { message.mediaPrompt.orEmpty() },
        )
        return saveMessageLocally(updated, expectedSession, _state.value.sessionId)
    }

    // Unlike applyGeneratedMedia, no account check comes first; saveMessageLocally checks the
    // account on write.
    internal suspend fun failGeneration(messageId: String, reason: String?, expectedSession: AuthSessionSnapshot): Boolean {
        clearMediaGenerationProgress(messageId)
        val message = _state.value.messages.firstOrNull { it.id == messageId }
            ?: repository.getLocalMessage(messageId)
            ?: return false
        // The text is settled with the failure reason, and the media flag is cleared.
        val updated = message.copy(
            isGeneratingMedia = false,
            content = finalAssistantContentAfterGenerationFailure(message.content, reason),
        )
        return saveMessageLocally(updated, expectedSession, _state.value.sessionId)
    }

    internal fun updateServerMediaGenerationProgress(
        messageId: String,
        status: String?,
        percent: Int?,
        stage: MediaGenerationServerStage,
    ) {
        // Replaces this message's entry and leaves the others as they are.
        _state.update { state ->
            state.copy(
                mediaGenerationProgressByMessage = state.mediaGenerationProgressByMessage +
                    (messageId to MediaGenerationProgressState(messageId, stage, percent)),
            )
        }
    }

    internal fun clearMediaGenerationProgress(messageId: String) {
        _state.update { it.copy(mediaGenerationProgressByMessage = it.mediaGenerationProgressByMessage - messageId) }
    }

    // ---- Response progress ----

    internal fun updateResponseProgress(messageId: String, stage: ChatResponseProgressStage) {
        // Needs an open session and an account hash; without either nothing is recorded.
        viewModelScope.launch {
            val sessionId = _state.value.sessionId ?: return@launch
            responseProgressStore.update(sessionId, messageId, currentAccountHash() ?: return@launch, stage)
        }
    }

    internal fun updateCurrentResponseProgress(stage: ChatResponseProgressStage) {
        // Without an active stream there is nothing to update.
        val messageId = streamingCoordinator.active?.messageId ?: return
        updateResponseProgress(messageId, stage)
    }

    internal fun completeResponseProgress(messageId: String, sessionId: String) {
        viewModelScope.launch {
            // The session shown now is passed along with the reply's own session.
            responseProgressStore.complete(sessionId, messageId, currentAccountHash() ?: return@launch, _state.value.sessionId)
        }
    }

    internal fun failResponseProgress(messageId: String, errorMessage: String?, sessionId: String) {
        viewModelScope.launch {
            responseProgressStore.fail(sessionId, messageId, currentAccountHash() ?: return@launch, errorMessage, _state.value.sessionId)
        }
    }

    internal fun clearResponseProgress(sessionId: String) {
        viewModelScope.launch {
            // Needs an account hash, like the other progress writes.
            responseProgressStore.clearSession(sessionId, currentAccountHash() ?: return@launch)
        }
    }

    internal fun setResponseProgressVisible(visible: Boolean) {
        responseProgressScreenVisible = visible
    }

    // Any failure reading the account key gives null, which callers treat as "skip".
    internal suspend fun currentAccountHash(): String? =
        runCatching { pendingChatRecoveryAccountHash(tokenStore.currentAccountKey()) }.getOrNull()

    // ---- Recovery ----

    internal fun clearPendingResume(sourceSessionId: String) {
        // Matches either the reply's id or its server session id, so stopGenerating and
        // session-level callers can both clear it.
        if (pendingResume?.assistantId == sourceSessionId || pendingResume?.serverSessionId == sourceSessionId) {
            pendingResume = null
            pendingResumeJob?.cancel()
            pendingResumeJob = null
        }
    }

    internal fun schedulePendingResume(afterDelay: Boolean) {
        // Without a pending resume no loop is started.
        if (pendingResume == null) return
        // Only one resume loop runs at a time; a new schedule restarts it.
        pendingResumeJob?.cancel()
        pendingResumeJob = viewModelScope.launch { runPendingResumeLoop(immediate = !afterDelay) }
    }

    /**
     * Fetches the session history since the send once and takes over the reply when the server has
     * finished it: InterruptedReplyReconciler finds the reply to the interrupted turn, which
     * replaces the partial one.
     */
    internal suspend fun attemptPendingResume() {
        val current = pendingResume ?: return
        // Failures are kept as a result; they count as a transport failure below.
        val history = runCatching {
            repository.fetchSessionHistoryForRecovery(current.serverSessionId, current.expectedSession, current.sinceMs)
        }
        // The on-screen messages are used when they still hold the reply; otherwise the stored
        // messages of the server session.
        val localMessages = _state.value.messages.takeIf { local -> local.any { it.id == current.assistantId } }
            ?: repository.getLocalMessages(current.serverSessionId)
        // Stopped or replaced while the history was on its way.
        if (pendingResume != current) return
        // Null means the fetch failed.
        val messages = history.getOrNull()
        if (messages == null) {
            // A failed fetch counts both as an attempt and as a transport failure.
            pendingResume = current.copy(attempts = current.attempts + 1, transportFailures = current.transportFailures + 1)
            return
        }
        // When the partial reply is found nowhere, reply stays null below and this counts as an
        // attempt that found nothing yet.
        val pendingIndex = localMessages.indexOfFirst { it.id == current.assistantId }
        // The question is the last user message before the partial reply, and it anchors the match
        // in the server history.
        val reply = pendingIndex.takeIf { it >= 0 }?.let {
            InterruptedReplyReconciler.reconcileMessage(
                localMessages = reconcilerLocalMessages(localMessages, current.assistantId),
                pendingMessageId = current.assistantId,
                pendingUserText = localMessages.take(pendingIndex).lastOrNull { it.role == ChatMessage.Role.User }?.content.orEmpty(),
                sentAtMs = current.sinceMs,
                serverHistory = messages,
            )
        }
        // Not finished on the server yet: the loop tries again later.
        if (reply == null) {
            // Only the attempt count grows.
            pendingResume = current.copy(attempts = current.attempts + 1)
            return
        }
        val pending = localMessages[pendingIndex]
        // The server's reply is merged into the partial message, keeping its id, session and
        // creation time.
        val adopted = mergeRecoveredAssistantMessage(
            pending, reply, current.assistantId, pending.sessionId ?: current.serverSessionId, pending.createdAt,
            current.privateSession,
        )
        // Cleared before the writes, so a new schedule or attempt sees nothing to take over.
        pendingResume = null
        // The overlay is cleared only if it still shows this reply.
        if (streamingCoordinator.active?.messageId == current.assistantId) streamingCoordinator.clearActive()
        // Stored under the account of the send and shown only when its session is on screen.
        saveMessageLocally(adopted, current.expectedSession, adopted.sessionId)
        // The private image parked when the resume began is deleted now.
        current.privateImageCleanupKey?.let { key -> pendingPrivateImageCleanups[key]?.let(::schedulePrivateImageCleanup) }
        // The reply arrived, so there is nothing left to retry.
        retryableSend = null
        // The reply is finished, so the background lease ends.
        backgroundExecutionLease.release()
        // This ends the send that finalizeStreamFailure left open.
        _state.update { it.copy(sending = false, error = null, retryAvailable = false) }
        completeResponseProgress(current.assistantId, current.serverSessionId)
        notifyReplyIfBackground(current.serverSessionId, current.privateSession, current.assistantId, ChatBackgroundNotificationOutcome.Success)
    }

    internal fun recoverInterruptedReplyIfNeeded() {
        // Restarts the resume at once, but only when no stream job is running.
        if (pendingResume != null && !streamingCoordinator.hasActiveJob) schedulePendingResume(afterDelay = false)
    }

    internal fun removeRecoveryCheckpointAndCleanupDocument(assistantId: String) {
        // Removes only the recovery checkpoint of the reply.
        pendingChatRecoveryStore.remove(assistantId)
    }

    internal fun handleBackgroundLeaseExpired() {
        // The lease ran out while a reply was still streaming: it is stopped and its text kept, as
        // with the stop button.
        if (streamingCoordinator.hasActiveJob) stopGenerating()
    }

    /** Shows "reply ready" (or its failure) for [assistantId] when the app is in the background. */
    internal fun notifyReplyIfBackground(sessionId: String?, privateSession: Boolean, assistantId: String, outcome: ChatBackgroundNotificationOutcome) =
        ChatReplyNotifier.enqueueIfBackground(context, appPreferences, sessionId, privateSession, "chat-reply:$assistantId", ChatBackgroundNotificationKind.Reply, outcome)

    internal fun handOffActiveStreamToBackground() {
        // Only a running stream that may be kept alive in the background takes the lease.
        if (streamingCoordinator.hasActiveJob && shouldKeepResponseAliveInBackground(_state.value.privateModeEnabled)) {
            backgroundWorkKind = ChatBackgroundWorkKind.Response
            backgroundExecutionLease.acquire()
        }
    }

    internal fun schedulePrivateImageCleanup(plan: PrivateAttachmentCleanupPlan) {
        // Removed from the parked plans first, so a later resume does not schedule it again.
        pendingPrivateImageCleanups.remove(plan.key)
        viewModelScope.launch {
            // A plan without a server file deletes nothing. A failed delete is ignored.
            plan.memoryFileId?.let { fileId -> runCatching { memoryRepository.deleteFileEventually(fileId) } }
        }
    }

    // ---- Fact confirmation ----

    internal fun checkFactConfirmationTrigger(force: Boolean) {
        // The flag is reset first, before the check finishes.
        forcedFactConfirmationPending = false
        viewModelScope.launch {
            // A failed read counts as no unconfirmed facts.
            val unconfirmed = runCatching { memoryRepository.unconfirmedFacts() }.getOrDefault(emptyList())
            val current = _state.value
            // The time arguments are passed as if the confirmation had never been shown. What
            // remains to decide are force, whether a send is in flight, and the number of facts.
            if (
                shouldShowFactConfirmation(
                    force = force,
                    hasInFlightMessage = current.sending,
                    justSent = false,
                    unconfirmedCount = unconfirmed.size,
                    daysSinceLastShown = Long.MAX_VALUE,
                    lastShownAt = 0L,
                )
            ) {
                _state.update { it.copy(pendingFactConfirmation = unconfirmed) }
            }
        }
    }

    override fun onCleared() {
        // This scope is not viewModelScope, so it is cancelled explicitly here.
        documentQueuePersistenceScope.coroutineContext[Job]?.cancel()
        // viewModelScope is cancelled before onCleared, which ends the lease's timer, so the lease no
        // longer counts as held: its hold on the foreground service is dropped directly.
        ChatResponseForegroundService.release(context, this)
        // The base class finishes the teardown.
        super.onCleared()
    }

    companion object {
        /** Waits between attempts to take over an interrupted reply. */
        internal val RESUME_DELAYS_MS = listOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L)
        /**
         * Three minutes: 3 × 60 × 1,000 = 180,000 ms.
         */
        private const val BACKGROUND_LEASE_MILLIS = 3L * 60L * 1_000L
        /**
         * Number of tries in postToolResultWithRetry.
         */
        private const val TOOL_RESULT_ATTEMPTS = 3
        /**
         * Base wait, multiplied by the try number.
         */
        private const val TOOL_RESULT_RETRY_MILLIS = 750L
        /**
         * Length at which stored session previews are cut.
         */
        private const val SESSION_PREVIEW_CHARS = 140
        /**
         * 86,400,000 ms, the length of calendar reads.
         */
        private const val DAY_MILLIS = 24L * 60L * 60L * 1_000L
        /**
         * 3,600,000 ms, the length of created events.
         */
        private const val HOUR_MILLIS = 60L * 60L * 1_000L
        /**
         * Shown when a preset is kept as a draft while offline.
         */
        private const val OFFLINE_DRAFT_MESSAGE = "Нет соединения. Черновик сохранён — отправьте его после восстановления сети."
        /**
         * Shown when a stream ends without a terminal chunk or fails.
         */
        private const val INTERRUPTED_REPLY_MESSAGE = "Связь прервалась. Нажми «Повторить», чтобы отправить сообщение снова."
    }
}
