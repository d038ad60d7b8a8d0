/*
 * Drives the calendar screen from a single CalendarUiState flow that the UI reads. Permission
 * results, preference emissions and explicit refreshes all lead to refreshAccess and loadEvents.
 * Those read calendars and events on the IO dispatcher and write them back together with action
 * feedback. A load generation counter lets only the newest load apply its result, and it is bumped
 * whenever visible events must not be repopulated. Event editing changes only the eventEditor
 * sub-state through updateEditor, while save and delete report through actionFeedback and share
 * onEventMutationFailure.
 */
package com.fentatro.app.ui.calendar

import android.Manifest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.agent.AgentIntegrationType
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.domain.models.CalendarEvent
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.completedAction
import com.fentatro.app.ui.components.failedAction
import com.fentatro.app.ui.components.loadingAction
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update

/** Экран календаря: состояние подключения, события и разовые действия с событиями. */
@HiltViewModel
class CalendarViewModel @Inject constructor(
    private val repository: CalendarRepository,
    private val appPreferences: AppPreferences,
) : ViewModel() {
    /**
     * Single source of truth for the screen. Every mutation goes through update with copy, except
     * a successful disconnect, which replaces the whole state.
     */
    private val _state = MutableStateFlow(CalendarUiState())
    /**
     * Each retryable operation sets this when its coroutine starts and clears it on success. A
     * failure leaves it set, so retryLastAction can run the same operation again.
     */
    private var retryAction: (() -> Unit)? = null
    /**
     * Token for event loads. A load captures its value and applies its result only if nothing has
     * bumped it since. It is bumped by a new load, by disconnect, by losing read permission and by
     * a disconnected or permission-required status.
     */
    private var eventLoadGeneration = 0L

    /** Текущее состояние календаря и событий. */
    val state: StateFlow<CalendarUiState> = _state.asStateFlow()

    /**
     * Every non-null preferences emission re-runs refreshAccess, which also starts a silent
     * loadEvents when the status is CONNECTED or READ_ONLY.
     */
    init {
        viewModelScope.launch {
            appPreferences.agentPreferences.filterNotNull().collect { refreshAccess() }
        }
    }

    /** Сохраняет согласие на календарную раскрываемость V1. */
    fun acceptCalendarDisclosureV1() {
        // Only persists consent through the repository. The UI state is not touched here.
        repository.acceptDisclosureV1()
    }

    /** Обрабатывает результат системного запроса разрешений на календарь. */
    fun onPermissionResult(result: Map<String, Boolean>) {
        // Actual permissions come from the repository, not from the result map. The map is only
        // used to see whether write access was part of the request.
        val hasRead = repository.hasReadPermission()
        val hasWrite = repository.hasWritePermission()
        // Example: a result holding only READ_CALENDAR leaves requestedWrite false, so a missing
        // write permission still reaches the connect path below instead of the READ_ONLY failure.
        val requestedWrite = result.containsKey(Manifest.permission.WRITE_CALENDAR)
        if (!hasRead) {
            // The events are cleared below, so any load still running must be invalidated or it
            // would show them again.
            eventLoadGeneration += 1
            _state.update {
                it.copy(
                    status = CalendarConnectionStatus.PERMISSION_REQUIRED,
                    loading = false,
                    statusOnlyLoading = false,
                    errorMessage = "Без доступа к календарю Эрмолай не сможет показать реальные встречи.",
                    permissionDenied = true,
                    events = emptyList(),
                    calendars = emptyList(),
                    actionFeedback = failedAction(
                        actionId = "calendar-connect",
                        errorTitle = "Доступ к календарю не выдан",
                        message = "Разрешите чтение календаря и попробуйте снова",
                        retryable = false,
                    ),
                )
            }
            // Returning here leaves connected services unchanged, so the calendar is not recorded
            // as connected.
            return
        }
        // Write access was asked for but refused. The status becomes READ_ONLY, current events and
        // calendars are kept, and no load starts.
        if (requestedWrite && !hasWrite) {
            _state.update {
                it.copy(
                    status = CalendarConnectionStatus.READ_ONLY,
                    loading = false,
                    statusOnlyLoading = false,
                    permissionDenied = false,
                    writePermissionDenied = true,
                    errorMessage = "Разрешение на изменение календаря не выдано.",
                    actionFeedback = failedAction(
                        actionId = "calendar-write-access",
                        errorTitle = "Изменения не разрешены",
                        message = "Разрешите изменение календаря в настройках приложения",
                        retryable = false,
                    ),
                )
            }
            return
        }

        // The order matters: loading feedback first, then the connected-services write, then the
        // status, then a load reusing the same actionId. That way the load turns this loading
        // feedback into a completed or failed result.
        viewModelScope.launch {
            _state.update {
                it.copy(
                    actionFeedback = loadingAction(
                        actionId = "calendar-connect",
                        title = "Подключаю календарь",
                    ),
                )
            }
            // A null preferences value counts as no connected services before CALENDAR is added.
            appPreferences.setAgentConnectedServices(
                appPreferences.agentPreferences.value?.connectedServices.orEmpty() + AgentIntegrationType.CALENDAR,
            )
            _state.update {
                it.copy(
                    status = resolveCalendarConnectionStatus(
                        enabled = true,
                        canRead = hasRead,
                        canWrite = hasWrite,
                    ),
                    permissionDenied = false,
                    writePermissionDenied = false,
                    errorMessage = null,
                )
            }
            // With showFeedback set, the load replaces the connect loading feedback with its own
            // result.
            loadEvents(
                showFeedback = true,
                actionId = "calendar-connect",
            )
        }
    }

    /** Обновляет статус подключения и при отключении очищает события. */
    fun refreshAccess(loadData: Boolean = true) {
        val enabled = repository.isIntegrationEnabled()
        val hasRead = repository.hasReadPermission()
        val hasWrite = repository.hasWritePermission()
        // The status is derived only from the integration flag and the two permission checks.
        // loadEvents uses the same status to decide whether to fetch.
        val status = resolveCalendarConnectionStatus(enabled, hasRead, hasWrite)
        if (
            status == CalendarConnectionStatus.DISCONNECTED ||
            status == CalendarConnectionStatus.PERMISSION_REQUIRED
        ) {
            // Invalidates any running load, since its result would refill events that are cleared
            // just below.
            eventLoadGeneration += 1
        }
        // Events are emptied only for DISCONNECTED or PERMISSION_REQUIRED. Calendars survive only
        // while readable and enabled. writePermissionDenied is cleared once write is granted and
        // otherwise keeps its earlier value.
        _state.update {
            it.copy(
                status = status,
                loading = false,
                statusOnlyLoading = false,
                events = if (
                    status == CalendarConnectionStatus.DISCONNECTED ||
                    status == CalendarConnectionStatus.PERMISSION_REQUIRED
                ) {
                    emptyList()
                } else {
                    it.events
                },
                calendars = if (hasRead && enabled) it.calendars else emptyList(),
                writePermissionDenied = if (hasWrite) false else it.writePermissionDenied,
            )
        }
        // loadEvents passes loadData = false when it falls back here, so the two methods do not
        // call each other again.
        if (
            loadData &&
            (status == CalendarConnectionStatus.CONNECTED || status == CalendarConnectionStatus.READ_ONLY)
        ) {
            loadEvents()
        }
    }

    /** Отключает календарь в настройках, отзывает persisted disclosure v1 и очищает видимые события. */
    fun disconnect() {
        // Bumped before the coroutine starts, so a load finishing during the revoke is discarded
        // and cannot restore events.
        eventLoadGeneration += 1
        viewModelScope.launch {
            // Set inside the coroutine, so retryLastAction calls disconnect again, and that bumps
            // the generation once more.
            retryAction = ::disconnect
            _state.update {
                it.copy(
                    errorMessage = null,
                    actionFeedback = loadingAction(
                        actionId = "calendar-disconnect",
                        title = "Отключаю календарь",
                    ),
                )
            }
            // Revoke and service removal count as one step. If the revoke throws, connected
            // services are left as they were and the failure branch runs.
            runCatching {
                repository.revokeDisclosureV1()
                appPreferences.setAgentConnectedServices(
                    appPreferences.agentPreferences.value?.connectedServices.orEmpty() - AgentIntegrationType.CALENDAR,
                )
            }.onSuccess {
                retryAction = null
                // Success resets everything to a fresh CalendarUiState: events, calendars, the
                // open editor and errors are all dropped. Only the completed feedback is kept.
                _state.value = CalendarUiState(
                    actionFeedback = completedAction(
                        actionId = "calendar-disconnect",
                        title = "Календарь отключён",
                    ),
                )
            }.onFailure { error ->
                val message = error.message ?: "Попробуйте ещё раз"
                // Failure keeps the current events and status and shows the error both as
                // errorMessage and as failed feedback.
                _state.update {
                    it.copy(
                        loading = false,
                        statusOnlyLoading = false,
                        errorMessage = message,
                        actionFeedback = failedAction(
                            actionId = "calendar-disconnect",
                            errorTitle = "Не удалось отключить календарь",
                            message = message,
                        ),
                    )
                }
            }
        }
    }

    /** Загружает календари и события на ближайшие 7 дней из системного календаря. */
    fun loadEvents(
        showFeedback: Boolean = false,
        actionId: String = "calendar-refresh",
    ) {
        // When not connected, no fetch happens. The generation is bumped to drop any pending
        // result, and only the status is refreshed.
        if (!repository.isConnected()) {
            eventLoadGeneration += 1
            refreshAccess(loadData = false)
            return
        }
        // A silent reload that supersedes a load still showing its feedback (the connection's
        // reload after the connected-services write) takes that feedback over, so it ends in a
        // result instead of loading for good.
        val supersededFeedback = _state.value.actionFeedback?.takeIf { !showFeedback && it.kind == ActionStateKind.Loading }
        // Example: connect shows Loading with "calendar-connect", then a silent call arrives. It
        // re-enters with showFeedback = true and that actionId, so the connect wording is kept.
        // The re-entry cannot repeat because showFeedback is now true.
        if (supersededFeedback != null) return loadEvents(showFeedback = true, actionId = supersededFeedback.actionId)
        // The generation is captured before the launch, so any call made later, even before this
        // coroutine runs, makes this load stale.
        val generation = ++eventLoadGeneration
        viewModelScope.launch {
            // Chooses between the full loading indicator and the status-only indicator. Example:
            // with 3 events on screen, statusOnlyLoading becomes true and loading false, so the
            // list stays visible.
            val eventsWereLoaded = _state.value.events.isNotEmpty()
            // A retry always shows feedback, even when the failed load was silent.
            retryAction = { loadEvents(showFeedback = true, actionId = actionId) }
            _state.update {
                it.copy(
                    statusOnlyLoading = eventsWereLoaded,
                    loading = !eventsWereLoaded,
                    permissionDenied = false,
                    errorMessage = null,
                    writePermissionDenied = if (repository.hasWritePermission()) false else it.writePermissionDenied,
                    actionFeedback = if (showFeedback) {
                        // Only the "calendar-connect" id gets the connect title. Any other id is
                        // treated as a refresh.
                        loadingAction(
                            actionId = actionId,
                            title = if (actionId == "calendar-connect") {
                                "Подключаю календарь"
                            } else {
                                "Обновляю календарь"
                            },
                        )
                    } else {
                        // A silent load keeps whatever feedback is already showing.
                        it.actionFeedback
                    },
                )
            }
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // Calendars and the 7-day events are read in one block, so an exception from
                    // either fails the whole load.
                    repository.availableCalendars() to repository.eventsForNextDays(days = 7)
                }
            }
            // Результат устаревшей загрузки или после отключения календаря не применяется.
            if (generation == eventLoadGeneration && repository.isConnected()) {
                // For a stale result nothing is written, and the state stays as the call that
                // bumped the generation left it.
                result.onSuccess { (calendars, events) ->
                    retryAction = null
                    _state.update {
                        it.copy(
                            loading = false,
                            statusOnlyLoading = false,
                            calendars = calendars,
                            events = events,
                            lastUpdatedAt = Instant.now(),
                            errorMessage = null,
                            actionFeedback = if (showFeedback) {
                                // Example: 0 events gives the no-meetings message, and 4 events
                                // gives a message with the count 4.
                                completedAction(
                                    actionId = actionId,
                                    title = if (actionId == "calendar-connect") {
                                        "Календарь подключён"
                                    } else {
                                        "Календарь обновлён"
                                    },
                                    message = if (events.isEmpty()) {
                                        "На ближайшие 7 дней встреч нет"
                                    } else {
                                        "Событий на ближайшие 7 дней: ${events.size}"
                                    },
                                )
                            } else {
                                // A successful silent load does not replace existing feedback,
                                // such as a completed save.
                                it.actionFeedback
                            },
                        )
                    }
                }.onFailure { error ->
                    val message = error.message ?: "Не удалось прочитать календарь"
                    // Failure always shows failed feedback, even for a silent load. Its title
                    // depends on actionId, and retryAction stays set so a retry reloads with
                    // feedback.
                    _state.update {
                        it.copy(
                            loading = false,
                            statusOnlyLoading = false,
                            errorMessage = message,
                            actionFeedback = failedAction(
                                actionId = actionId,
                                errorTitle = if (actionId == "calendar-connect") {
                                    "Не удалось подключить календарь"
                                } else {
                                    "Не удалось обновить календарь"
                                },
                                message = message,
                            ),
                        )
                    }
                }
            }
        }
    }

    /** Повторяет последнюю незавершённую операцию календаря. */
    fun retryLastAction() {
        // retryAction is cleared before running the action. An action that returns before
        // launching its coroutine, such as a save rejected by validation, leaves nothing to retry.
        val action = retryAction ?: return
        retryAction = null
        action()
    }

    /** Очищает итог календарной операции, не прерывая активную загрузку. */
    fun clearActionFeedback() {
        // While an operation is loading its feedback must stay, otherwise it could not be turned
        // into a result.
        if (_state.value.actionFeedback?.kind == ActionStateKind.Loading) return
        _state.update {
            it.copy(
                errorMessage = null,
                actionFeedback = null,
            )
        }
    }

    /**
     * The editor is built from the event and the calendars currently loaded. Earlier feedback and
     * errors are cleared.
     */
    fun openEvent(event: CalendarEvent) {
        _state.update {
            it.copy(
                errorMessage = null,
                actionFeedback = null,
                eventEditor = editorStateFor(event, it.calendars),
            )
        }
    }

    fun closeEvent() {
        // Closing is refused while the editor reports busy, so an open save or delete still has
        // its editor to report into.
        if (_state.value.eventEditor?.busy == true) return
        _state.update {
            it.copy(eventEditor = null)
        }
    }

    /**
     * Each field edit clears the editor message, so a validation error disappears once the user
     * changes the input. With no editor open, these calls change nothing.
     */
    fun updateEventTitle(title: String) = updateEditor { it.copy(title = title, message = null) }

    fun updateEventLocation(location: String) = updateEditor { it.copy(location = location, message = null) }

    fun updateEventNotes(notes: String) = updateEditor { it.copy(notes = notes, message = null) }

    fun updateEventCalendar(calendarId: Long) = updateEditor { it.copy(calendarId = calendarId, message = null) }

    /**
     * Choosing the current mode again only clears the message. A real switch converts start and
     * end through convertCalendarEventAllDayMode.
     */
    fun updateEventAllDay(isAllDay: Boolean) = updateEditor { editor ->
        if (editor.isAllDay == isAllDay) {
            editor.copy(message = null)
        } else {
            val (start, end) = convertCalendarEventAllDayMode(editor.startMillis, editor.endMillis, isAllDay)
            editor.copy(isAllDay = isAllDay, startMillis = start, endMillis = end, message = null)
        }
    }

    /**
     * The new start is applied through moveCalendarEventRange together with the old range, so the
     * end may move as well. Setting the end below changes only the end.
     */
    fun updateEventStart(startMillis: Long) = updateEditor { editor ->
        val (start, end) = moveCalendarEventRange(editor.startMillis, editor.endMillis, startMillis)
        editor.copy(startMillis = start, endMillis = end, message = null)
    }

    fun updateEventEnd(endMillis: Long) = updateEditor { it.copy(endMillis = endMillis, message = null) }

    /**
     * Shifts both ends by whole days, taking the all-day flag into account.
     */
    fun moveEventByDays(days: Int) = updateEditor { editor ->
        val (start, end) = shiftCalendarEventRangeByDays(
            startMillis = editor.startMillis,
            endMillis = editor.endMillis,
            days = days,
            isAllDay = editor.isAllDay,
        )
        editor.copy(startMillis = start, endMillis = end, message = null)
    }

    /**
     * The editor is read once here and that snapshot is sent. Edits made after this call are not
     * saved by it.
     */
    fun saveEvent() {
        val editor = _state.value.eventEditor ?: return
        // Validation runs before any coroutine starts. On error only the editor message is set,
        // and retryAction is not touched.
        val draftError = validateCalendarEventDraft(editor, _state.value.calendars)
        if (draftError != null) {
            updateEditor { it.copy(message = draftError) }
            return
        }
        viewModelScope.launch {
            retryAction = ::saveEvent
            updateEditor { it.copy(updating = true, message = null) }
            repository.updateEvent(
                eventId = editor.eventId,
                title = editor.title,
                startMillis = editor.startMillis,
                endMillis = editor.endMillis,
                notes = editor.notes.ifBlank { null },
                location = editor.location.ifBlank { null },
                isAllDay = editor.isAllDay,
                calendarId = editor.calendarId,
            ).onSuccess { updated ->
                if (!updated) {
                    // A false result means the event no longer exists. It is reported like an
                    // exception and keeps the editor open for retry.
                    return@onSuccess onEventMutationFailure(
                        actionId = "calendar-update-${editor.eventId}",
                        title = "Не удалось сохранить событие",
                        message = "Событие больше не найдено в календаре",
                    )
                }
                // On success the editor closes and completed feedback is set. The following silent
                // load keeps that feedback, because it is not Loading.
                retryAction = null
                _state.update {
                    it.copy(
                        actionFeedback = completedAction(
                            actionId = "calendar-update-${editor.eventId}",
                            title = "Событие обновлено",
                            message = editor.title.trim(),
                        ),
                        eventEditor = null,
                    )
                }
                loadEvents()
            }.onFailure {
                // Exceptions are reported through the same path as the not-found case, with the
                // exception message or a generic fallback.
                onEventMutationFailure(
                    actionId = "calendar-update-${editor.eventId}",
                    title = "Не удалось сохранить событие",
                    message = it.message ?: "Попробуйте ещё раз",
                )
            }
        }
    }

    /**
     * Only flags the editor to ask for confirmation. Nothing is deleted until confirmDeleteEvent
     * runs.
     */
    fun requestDeleteEvent() = updateEditor { it.copy(pendingDeletionConfirmation = true, message = null) }

    fun cancelDeleteEvent() = updateEditor { it.copy(pendingDeletionConfirmation = false) }

    fun confirmDeleteEvent() {
        val editor = _state.value.eventEditor ?: return
        // Recurring events are never deleted here. Only a message is shown, and no repository call
        // or retry is set up.
        if (editor.isRecurring) {
            return updateEditor {
                it.copy(
                    message = "Повторяющуюся серию можно удалить в календаре устройства",
                )
            }
        }
        viewModelScope.launch {
            retryAction = ::confirmDeleteEvent
            updateEditor { it.copy(deleting = true, pendingDeletionConfirmation = false, message = null) }
            // Deletes by eventId from the snapshot taken above.
            repository.deleteEvent(editor.eventId)
                .onSuccess { deleted ->
                    if (!deleted) {
                        return@onSuccess onEventMutationFailure(
                            actionId = "calendar-delete-${editor.eventId}",
                            title = "Не удалось удалить событие",
                            message = "Событие больше не найдено в календаре",
                        )
                    }
                    retryAction = null
                    _state.update {
                        it.copy(
                            events = it.events.filterNot { event -> event.id == editor.eventId },
                            actionFeedback = completedAction(
                                actionId = "calendar-delete-${editor.eventId}",
                                title = "Событие удалено",
                                message = editor.title.trim(),
                            ),
                            eventEditor = null,
                        )
                    }
                }
                .onFailure {
                    onEventMutationFailure(
                        actionId = "calendar-delete-${editor.eventId}",
                        title = "Не удалось удалить событие",
                        message = it.message ?: "Попробуйте ещё раз",
                    )
                }
        }
    }

    /**
     * Applies the transform only while an editor is open. A late result after the editor is gone
     * leaves the state unchanged instead of reopening it.
     */
    private fun updateEditor(transform: (CalendarEventEditorState) -> CalendarEventEditorState) {
        _state.update { state -> state.eventEditor?.let { state.copy(eventEditor = transform(it)) } ?: state }
    }

    /**
     * Clears both busy flags, puts the message into the editor and sets failed feedback.
     * retryAction is left as it was, so the failed save or delete can be retried.
     */
    private fun onEventMutationFailure(
        actionId: String,
        title: String,
        message: String,
    ) {
        updateEditor { editor ->
            editor.copy(
                deleting = false,
                updating = false,
                message = message,
            )
        }
        _state.update {
            it.copy(
                actionFeedback = failedAction(
                    actionId = actionId,
                    errorTitle = title,
                    message = message,
                ),
            )
        }
    }
}
