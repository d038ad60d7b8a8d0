package com.fentatro.app.ui.fentatro

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.agent.AgentAction
import com.fentatro.app.data.agent.AgentActionKind
import com.fentatro.app.data.agent.AgentActionOutcome
import com.fentatro.app.data.agent.AgentEvent
import com.fentatro.app.data.agent.AgentRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class FentatroViewModel @Inject constructor(
    @param:dagger.hilt.android.qualifiers.ApplicationContext
    private val context: android.content.Context,
    private val applicationScope: CoroutineScope,
    private val repository: AgentRepository,
    private val getHistorySessions: GetHistorySessionsUseCase,
    private val getCachedHistorySessions: GetCachedHistorySessionsUseCase,
    private val historyGroupProjection: HistoryGroupProjection,
    private val renameSession: RenameSessionUseCase,
    private val deleteSession: DeleteSessionUseCase,
    private val toggleSessionPin: ToggleSessionPinUseCase,
    private val toggleSessionFavorite: ToggleSessionFavoriteUseCase,
    private val moveSessionToGroup: MoveSessionToGroupUseCase,
    private val createGroup: CreateSessionGroupUseCase,
    private val sessionGroupStore: SessionGroupStore,
    private val observeAuthenticatedSupport: ObserveAuthenticatedSupportAvailabilityUseCase,
    private val createDownloadArtifactUrl: CreateDownloadArtifactUrlUseCase,
    private val downloadArtifact: DownloadArtifactUseCase,
    private val condenseConversation: CondenseConversationUseCase,
    private val localSessionStore: LocalAppMetadataStore,
    private val todayContextRepository: TodayContextRepository,
    private val agentNotifier: AgentNotifier,
    private val authSessionGate: AuthSessionGate,
    private val tokenStore: TokenStore,
    private val accountActivationRuntime: FentatroAccountActivationRuntime,
    private val assistantWakeState: AssistantWakeState,
) : ViewModel() {

    @Volatile
    private var accountGeneration: Long = 0L

    // Notification permission is checked once here. Below API 33 it is never required.
    private val _state = MutableStateFlow(
        FentatroUiState(
            pendingNotificationEventIds = agentNotifier.pendingEventIds(),
            permissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED,
        )
    )
    val state: StateFlow<FentatroUiState> = _state.asStateFlow()
    // With no collector, emissions are dropped. tryEmit fails once the 16-slot buffer is full.
    private val _events = MutableSharedFlow<AgentUiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<AgentUiEvent> = _events.asSharedFlow()

    private fun performBackendAction(event: AgentEvent, action: AgentAction) {
        // Drops a repeat tap while the same event is still marked busy; the busy mark itself is
        // only added later, inside the coroutine.
        if (event.id in _state.value.busyEventIds) return
        // Captured before launching, so every later check compares against the account that was
        // active when the action started.
        val owner = currentAccountOwner()
        viewModelScope.launch {
            val session = activeSessionForOwner(owner) ?: return@launch
            // Marks the event busy only while the request still belongs to the current account
            // generation and account key; otherwise the state is returned unchanged.
            _state.update { current ->
                if (!isCurrentFentatroAccountRequest(
                        owner = owner,
                        currentGeneration = accountGeneration,
                        currentAccountKey = current.accountKey,
                    )
                ) {
                    current
                } else {
                    current.copy(busyEventIds = current.busyEventIds + event.id)
                }
            }
            // The inner try turns failures into a user message. The outer finally clears the busy
            // mark on every exit path, including the early return below.
            try {
                try {
                    val outcome = repository.performAction(event.id, action, session)
                    // The account changed while the request was running, so the outcome is
                    // discarded without routing or refreshing.
                    if (!isCurrentAccountOwner(owner)) return@launch
                    routeBackendOutcome(event, action, outcome, owner)
                    if (outcome.refreshRequired && isCurrentAccountOwner(owner)) {
                        refreshWorkspace()
                    }
                } catch (e: Throwable) {
                    if (isCurrentAccountOwner(owner)) {
                        _events.emit(AgentUiEvent.Message(agentActionUserMessage(e)))
                    }
                }
            } finally {
                // Clears the busy mark with the same account check, so state belonging to a
                // different account is never edited.
                _state.update { current ->
                    if (!isCurrentFentatroAccountRequest(
                            owner = owner,
                            currentGeneration = accountGeneration,
                            currentAccountKey = current.accountKey,
                        )
                    ) {
                        current
                    } else {
                        current.copy(busyEventIds = current.busyEventIds - event.id)
                    }
                }
            }
        }
    }

    // Turns the backend's route for a finished action into a UI navigation event or message.
    private suspend fun routeBackendOutcome(
        event: AgentEvent,
        action: AgentAction,
        outcome: AgentActionOutcome,
        owner: FentatroAccountRequestOwner,
    ) {
        if (!isCurrentAccountOwner(owner)) return
        val route = outcome.route
        val returnedSessionId = outcome.routeSessionId
        val chatSessionId = outcome.chatSessionId
        // Order matters. An explicit chatSessionId wins over any route, and routes win over the
        // per-action messages.
        when {
            !chatSessionId.isNullOrBlank() ->
                _events.emit(AgentUiEvent.OpenSession(chatSessionId))

            route?.startsWith("/chat/") == true -> {
                // "/chat/abc?x=1" gives "abc". "/chat/?x=1" gives a blank id, so it falls back to
                // showing details.
                val sessionId = route.substringAfter("/chat/").substringBefore('?').takeIf { it.isNotBlank() }
                if (sessionId != null) _events.emit(AgentUiEvent.OpenSession(sessionId))
                else _events.emit(AgentUiEvent.ShowDetails(event))
            }

            route?.startsWith("/brief/today") == true ->
                _events.emit(AgentUiEvent.OpenBrief)
            route?.startsWith("/reminders/") == true ->
                _events.emit(AgentUiEvent.OpenReminders)
            // Unlike the other routes, this one must match exactly.
            route == "/open-loops" ->
                _events.emit(AgentUiEvent.OpenLoops)
            (route?.startsWith("/agent/tasks/") == true || route?.startsWith("/missions/") == true) &&
                !returnedSessionId.isNullOrBlank() ->
                _events.emit(AgentUiEvent.OpenSession(returnedSessionId))

            action.kind == AgentActionKind.ARCHIVE ->
                _events.emit(AgentUiEvent.Message("Карточка отправлена в архив"))
            action.kind == AgentActionKind.STOP ->
                _events.emit(AgentUiEvent.Message("Выполнение остановлено"))
            action.kind == AgentActionKind.RETRY_SYNC ->
                _events.emit(AgentUiEvent.Message("Повторный запуск отправлен"))
            else ->
                _events.emit(AgentUiEvent.ShowDetails(event))
        }
    }

    private fun reconnectMail() {
        // Non-suspending, so the message is lost if the event buffer is full.
        _events.tryEmit(AgentUiEvent.Message("Для этой карточки сервер не предоставил повторный запуск"))
    }

    private companion object
}
