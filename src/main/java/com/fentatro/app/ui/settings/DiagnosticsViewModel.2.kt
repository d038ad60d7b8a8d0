/*
 * Runs a network and backend health check for a diagnostics screen and sends support feedback,
 * publishing both through a single DiagnosticsUiState flow. refresh reads the network monitor,
 * counts local chats, times a health call, then on success loads memory and shared-link counts and
 * saves the success time to private SharedPreferences. submitFeedback validates trimmed text,
 * requires a non-blank access token and sends the text together with the report() output. Both
 * flows store a retry closure that retryLastAction runs once, and each writes an actionFeedback
 * entry that clearActionFeedback removes unless it is still loading.
 */
package com.fentatro.app.ui.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.FeedbackRequestDto
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.network.NetworkMonitor
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.completedAction
import com.fentatro.app.ui.components.failedAction
import com.fentatro.app.ui.components.loadingAction
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

@HiltViewModel
class DiagnosticsViewModel @Inject constructor(
    private val api: ApiService,
    private val chatRepository: ChatRepository,
    private val memoryRepository: MemoryRepository,
    private val networkMonitor: NetworkMonitor,
    private val tokenStore: TokenStore,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /**
     * This file holds only the time of the last successful check, so that value survives process
     * restarts.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(
        DiagnosticsUiState(
            lastSuccessfulSyncMs = preferences.getLong(LAST_SUCCESS_KEY, 0L).takeIf { it > 0L },
        ),
    )
    val state: StateFlow<DiagnosticsUiState> = _state.asStateFlow()
    /**
     * Set by refresh and submitFeedback before their outcome is known and cleared only on success
     * or a report copy, so after a failure it still points at the operation that failed.
     */
    private var retryAction: (() -> Unit)? = null

    /**
     * Starts a silent check, with no actionFeedback, as soon as the ViewModel is created.
     */
    init {
        refresh()
    }

    fun refresh(showFeedback: Boolean = false) {
        // This only skips while a check is already marked as running. The flag is set before the
        // network and session lookups below, so it is already set while those lookups run.
        if (_state.value.checking) return
        _state.value = _state.value.copy(checking = true)
        viewModelScope.launch {
            val online = networkMonitor.isCurrentlyOnline()
            // Uses only the first emission of the sessions flow; any exception counts as 0 chats
            // instead of ending the check.
            val localSessions = runCatching { chatRepository.observeSessions().first().size }.getOrDefault(0)
            // Any retry always shows feedback, even when this run was the silent one from init.
            retryAction = { refresh(showFeedback = true) }
            _state.value = _state.value.copy(
                checking = true,
                networkAvailable = online,
                localChats = localSessions,
                error = null,
                actionFeedback = if (showFeedback) {
                    loadingAction("diagnostics-refresh", "Проверяю соединение")
                } else {
                    null
                },
            )
            // When offline, the health call is skipped and latency is cleared because nothing was
            // measured.
            if (!online) {
                _state.value = _state.value.copy(
                    checking = false,
                    backendAvailable = false,
                    backendLatencyMs = null,
                    error = "Нет подключения к интернету",
                    actionFeedback = failedAction(
                        "diagnostics-refresh",
                        "Подключитесь к сети и повторите проверку",
                        "Нет связи",
                    ),
                )
                return@launch
            }
            // elapsedRealtime is monotonic, so a wall-clock change cannot skew the latency; for
            // example, a call that started at 1000 and ended at 1250 records 250 ms.
            val started = SystemClock.elapsedRealtime()
            val health = runCatching { api.health() }
            val elapsed = SystemClock.elapsedRealtime() - started
            // The failure branch still stores the measured time, so the screen shows how long the
            // server took before it failed.
            if (health.isFailure) {
                val reason = health.exceptionOrNull()?.readableDiagnosticsError()
                    ?: "Сервер не ответил"
                _state.value = _state.value.copy(
                    checking = false,
                    backendAvailable = false,
                    backendLatencyMs = elapsed,
                    error = reason,
                    actionFeedback = failedAction(
                        "diagnostics-refresh",
                        reason,
                        "Не удалось завершить проверку",
                    ),
                )
                return@launch
            }
            // Either count becomes null when its load fails, which keeps "unknown" apart from a
            // real 0.
            val memories = memoryRepository.load().getOrNull()?.size
            val links = runCatching { chatRepository.loadSharedChatLinks().size }.getOrNull()
            val successAt = System.currentTimeMillis()
            // apply writes in the background; the same timestamp goes into the state below, so the
            // UI does not wait for the disk write.
            preferences.edit().putLong(LAST_SUCCESS_KEY, successAt).apply()
            retryAction = null
            _state.value = _state.value.copy(
                checking = false,
                backendAvailable = true,
                backendLatencyMs = elapsed,
                lastSuccessfulSyncMs = successAt,
                memoryFacts = memories,
                sharedLinks = links,
                error = null,
                actionFeedback = if (showFeedback) {
                    completedAction(
                        "diagnostics-refresh",
                        "Проверка завершена",
                        "Сервер ответил за $elapsed мс",
                    )
                } else {
                    null
                },
            )
        }
    }

    /**
     * The report reflects whatever the last refresh left in the state; it does not start a new
     * check.
     */
    fun report(): String = buildDiagnosticsReport(
        _state.value,
        DiagnosticsEnvironment(
            appVersion = "0.3.51",
            versionCode = 99385,
            buildType = "release",
            androidRelease = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
        ),
    )

    /**
     * Clears only the previous outcome texts; an in-flight submission keeps its feedbackSubmitting
     * flag.
     */
    fun prepareFeedback() {
        _state.value = _state.value.copy(
            feedbackSuccess = null,
            feedbackError = null,
        )
    }

    /**
     * Dropping the retry closure keeps a later retry from rerunning an older failed operation
     * whose feedback this message replaces.
     */
    fun markReportCopied() {
        retryAction = null
        _state.value = _state.value.copy(
            actionFeedback = completedAction(
                "diagnostics-copy",
                "Технический отчёт скопирован",
            ),
        )
    }

    fun submitFeedback(rawText: String) {
        // Returns early while a submission is marked in flight; that flag is set inside the
        // launched coroutine below.
        if (_state.value.feedbackSubmitting) return
        // The trimmed text is what the retry closure captures, so a retry validates and sends the
        // same text again.
        val text = rawText.trim()
        validateFeedbackText(text)?.let { error ->
            _state.value = _state.value.copy(feedbackError = error)
            return
        }
        viewModelScope.launch {
            retryAction = { submitFeedback(text) }
            _state.value = _state.value.copy(
                feedbackSubmitting = true,
                feedbackSuccess = null,
                feedbackError = null,
                actionFeedback = loadingAction(
                    "diagnostics-feedback",
                    "Отправляю обращение",
                ),
            )
            runCatching {
                val session = tokenStore.currentSession()
                // A null or blank token throws inside runCatching, so a missing account goes
                // through onFailure like a network error.
                val accessToken = session.accessToken?.takeIf(String::isNotBlank)
                    ?: error("No active account")
                val request = FeedbackRequestDto(
                    text = text,
                    report = report(),
                    appVersion = "0.3.51 (99385)",
                )
                api.submitFeedback(
                    request = request,
                    session = AuthSessionTag(session.epoch),
                )
            }.onSuccess { response ->
                val successText = if (response.emailDelivered) {
                    "Обращение отправлено в поддержку Ермолая"
                } else {
                    "Обращение принято. Уведомление поддержки будет доставлено позже"
                }
                retryAction = null
                _state.value = _state.value.copy(
                    feedbackSubmitting = false,
                    feedbackSuccess = successText,
                    feedbackError = null,
                    actionFeedback = completedAction(
                        "diagnostics-feedback",
                        "Обращение отправлено",
                        successText,
                    ),
                )
            }.onFailure { error ->
                val message = error.feedbackUserMessage()
                _state.value = _state.value.copy(
                    feedbackSubmitting = false,
                    feedbackSuccess = null,
                    feedbackError = message,
                    actionFeedback = failedAction(
                        "diagnostics-feedback",
                        message,
                        "Не удалось отправить обращение",
                    ),
                )
            }
        }
    }

    /**
     * Clears only the success text; the actionFeedback entry stays until it is cleared on its own.
     */
    fun consumeFeedbackSuccess() {
        _state.value = _state.value.copy(feedbackSuccess = null)
    }

    fun retryLastAction() {
        // The closure is cleared before it runs, so repeated taps run it at most once, and a
        // failing rerun sets its own closure again.
        val action = retryAction ?: return
        retryAction = null
        action()
    }

    fun clearActionFeedback() {
        // A loading entry cannot be dismissed, so the progress indicator stays until the result
        // replaces it.
        if (_state.value.actionFeedback?.kind != ActionStateKind.Loading) {
            _state.value = _state.value.copy(actionFeedback = null)
        }
    }

    /**
     * Maps connection failures, HTTP errors with their status code (a 503 becomes "HTTP 503") and
     * anything else to short user-facing texts.
     */
    private fun Throwable.readableDiagnosticsError(): String = when (this) {
        is IOException -> "Не удалось подключиться к серверу"
        is HttpException -> "Сервер вернул HTTP ${code()}"
        else -> "Сервер не ответил"
    }

    companion object {
        /**
         * The file name and key must stay the same, or the saved last-success time is lost.
         */
        private const val PREFERENCES_NAME = "fentatro_diagnostics"
        private const val LAST_SUCCESS_KEY = "last_successful_sync_ms"
    }
}
