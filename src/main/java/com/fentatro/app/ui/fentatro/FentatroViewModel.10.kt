package com.fentatro.app.ui.fentatro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.agent.AgentAction
import com.fentatro.app.data.agent.AgentActionKind
import com.fentatro.app.data.agent.AgentEvent
import com.fentatro.app.data.prefs.AgentDashboardLayout
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.prefs.CalendarWidgetPreferences
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FentatroViewModel(
    private val appPreferences: AppPreferences,
) : ViewModel() {

    private val _state = MutableStateFlow(FentatroUiState())
    private val _events = MutableSharedFlow<AgentUiEvent>()
    private val dashboardLayoutWriteMutex = Mutex()

    private companion object

    fun setCalendarWidgetSources(selectedCalendarIds: Set<Long>) {
        val widgetPreferences = CalendarWidgetPreferences(selectedCalendarIds)
        // With preferences still null the in-memory state stays unchanged, yet the selection is
        // still persisted below.
        _state.update { state ->
            state.copy(
                preferences = state.preferences?.copy(calendarWidgetPreferences = widgetPreferences),
            )
        }
        viewModelScope.launch {
            appPreferences.setCalendarWidgetPreferences(widgetPreferences)
        }
    }

    private fun updateDashboardLayout(transform: (AgentDashboardLayout) -> AgentDashboardLayout) {
        // Before preferences load, the transform starts from the default layout.
        val current = _state.value.preferences?.dashboardLayout ?: AgentDashboardLayout.default
        val updated = transform(current)
        _state.update { state ->
            state.copy(preferences = state.preferences?.copy(dashboardLayout = updated))
        }
        viewModelScope.launch {
            // Serialize writes and persist whatever layout is current once the lock is held.
            dashboardLayoutWriteMutex.withLock {
                // If preferences are still null the state update above changed nothing, so this
                // falls back to the layout computed by this call.
                val latest = _state.value.preferences?.dashboardLayout ?: updated
                appPreferences.setAgentDashboardLayout(latest)
            }
        }
    }

    fun toggleSummaryExpanded() {
        _state.update { it.copy(summaryExpanded = !it.summaryExpanded) }
    }

    fun markSummaryViewed() {
        _state.update { it.copy(summaryExpanded = false, summaryViewedThisSession = true) }
    }

    fun performAction(event: AgentEvent, action: AgentAction) {
        // Confirmation is checked before routing, so hub-backed events are also confirmed first.
        if (action.requiresConfirmation) {
            _events.tryEmit(AgentUiEvent.ConfirmAction(event, action))
            return
        }
        // Hub-backed events go to the backend for every action kind and skip the local handling
        // below.
        if (event.metadata["backend"] == "hub") {
            performBackendAction(event, action)
            return
        }
        when {
            action.kind == AgentActionKind.DISCUSS -> {
                _events.tryEmit(AgentUiEvent.OpenChat(event.chatContext))
            }

            action.kind == AgentActionKind.OPEN_BRIEF -> {
                _events.tryEmit(AgentUiEvent.OpenBrief)
            }

            action.kind in
                setOf(
                    AgentActionKind.VIEW_DETAILS,
                    AgentActionKind.VIEW_MAIL,
                    AgentActionKind.CHANGE_SCHEDULE,
                    AgentActionKind.VIEW_HEALTH,
                ) -> {
                _events.tryEmit(AgentUiEvent.ShowDetails(event))
            }

            action.kind == AgentActionKind.RETRY_SYNC -> {
                reconnectMail()
            }

            // Local PAY always emits a confirmation, even after confirmAction has cleared the
            // flag.
            action.kind == AgentActionKind.PAY -> {
                _events.tryEmit(AgentUiEvent.ConfirmAction(event, action))
            }

            action.kind in setOf(AgentActionKind.STOP, AgentActionKind.ARCHIVE) -> {
                _events.tryEmit(AgentUiEvent.Message("Действие недоступно для этой карточки"))
            }
        }
    }

    fun confirmAction(event: AgentEvent, action: AgentAction) {
        // Clearing the flag stops performAction from asking for confirmation again.
        performAction(event, action.copy(requiresConfirmation = false))
    }
}
