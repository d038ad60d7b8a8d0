/*
 * Loads reminders from the API and exposes them as a read-only state flow for the alerts screen. A
 * load first marks the state as loading, fetches and maps on the IO dispatcher, then replaces the
 * state on success or keeps the old list with an error on failure. Only loads asked to show
 * feedback report progress and success, but every failure produces failure feedback.
 * retryLastAction replays the last unfinished load, and clearActionFeedback dismisses results.
 */
package com.fentatro.app.ui.reminders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.ReminderDto
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.completedAction
import com.fentatro.app.ui.components.failedAction
import com.fentatro.app.ui.components.loadingAction
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class AlertsViewModel @Inject constructor(
    private val api: ApiService,
) : ViewModel() {
    private val _state = MutableStateFlow(AlertsUiState())
    val state = _state.asStateFlow()
    /**
     * Set at the start of each load to a feedback-showing reload and cleared on success, so after
     * a failure it still holds that reload.
     */
    private var retryAction: (() -> Unit)? = null

    fun load(showFeedback: Boolean = false) {
        // Returns early while an earlier load still has loading set, so repeated refresh taps
        // don't stack requests.
        if (_state.value.loading) return
        viewModelScope.launch {
            retryAction = { load(showFeedback = true) }
            _state.value = _state.value.copy(
                loading = true,
                error = null,
                actionFeedback = if (showFeedback) {
                    loadingAction(
                        actionId = "alerts-refresh",
                        title = "Обновляю оповещения",
                    )
                } else {
                    null
                },
            )
            // Exceptions from the request or the mapping go to onFailure instead of escaping the
            // coroutine.
            runCatching {
                withContext(Dispatchers.IO) {
                    api.reminders().reminders.map { it.toUi() }
                }
            }.onSuccess { reminders ->
                retryAction = null
                // Builds a new state rather than copying, so fields not passed here, such as
                // loading and error, take the constructor defaults.
                _state.value = AlertsUiState(
                    reminders = reminders,
                    actionFeedback = if (showFeedback) {
                        // An empty list gives the no-reminders text. Otherwise only reminders not
                        // completed are counted, e.g. 3 reminders with 1 completed reports 2.
                        completedAction(
                            actionId = "alerts-refresh",
                            title = "Оповещения обновлены",
                            message = if (reminders.isEmpty()) {
                                "Новых напоминаний нет"
                            } else {
                                "Актуальных напоминаний: ${reminders.count { !it.completed }}"
                            },
                        )
                    } else {
                        null
                    },
                )
            }.onFailure {
                // Uses a fixed text when the exception carries no message.
                val message = it.message ?: "Не удалось загрузить напоминания"
                // Copying keeps the previously loaded reminders on screen.
                _state.value = _state.value.copy(
                    loading = false,
                    error = message,
                    actionFeedback = failedAction(
                        actionId = "alerts-refresh",
                        message = message,
                        errorTitle = "Не удалось обновить оповещения",
                    ),
                )
            }
        }
    }

    fun retryLastAction() {
        // Reads and clears the action before running it, so one call replays at most once. The
        // replayed load then sets it again.
        val action = retryAction ?: return
        retryAction = null
        action()
    }

    fun clearActionFeedback() {
        // Leaves a loading indicator in place; only finished or failed feedback, along with the
        // error, is dismissed.
        if (_state.value.actionFeedback?.kind != ActionStateKind.Loading) {
            _state.value = _state.value.copy(error = null, actionFeedback = null)
        }
    }
}

/**
 * Copies each DTO field unchanged into the UI model.
 */
private fun ReminderDto.toUi(): ReminderItemUi = ReminderItemUi(
    id = id,
    title = title,
    notes = notes,
    dueAt = dueAt,
    completed = completed,
)
