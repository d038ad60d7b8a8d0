/*
 * Loads and changes the account's search mode through the API, and ties every result to the auth
 * session that started the request. Both load and selectMode read the session, suspend on network
 * calls, and then call isStillActive after each one. If the session changed in the meantime, the
 * result is thrown away and the screen is reset with a message. confirmedMode and confirmedSession
 * hold the last value the server confirmed and the session it came from. The loading and saving
 * flags in the exposed state keep the two operations from overlapping.
 */
package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.AuthTokenStore
import com.fentatro.app.data.auth.isMatchingActiveSession
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

@HiltViewModel
class SearchModeSettingsViewModel @Inject constructor(
    private val api: ApiService,
    private val tokenStore: AuthTokenStore
) : ViewModel() {
    private val _state = MutableStateFlow(SearchModeSettingsUiState())
    val state: StateFlow<SearchModeSettingsUiState> = _state.asStateFlow()
    /**
     * Set together only after a server response for a still-active session, and cleared together
     * whenever that pairing can no longer be trusted.
     */
    private var confirmedMode: SearchModeSetting? = null
    private var confirmedSession: AuthSessionSnapshot? = null
    /**
     * Passed to the refresh helper before being set, so the helper can tell the first visibility
     * event from later ones; after the first call it stays true.
     */
    private var hasObservedScreenVisibility = false

    init {
        // Loading starts at construction, so a fetch is already in flight before the screen
        // reports that it is visible.
        load()
    }

    fun onScreenVisible() {
        val current = _state.value
        val shouldRefresh = shouldRefreshSearchModeOnScreenVisible(
            hasObservedScreenVisibility = hasObservedScreenVisibility,
            loading = current.loading,
            saving = current.saving
        )
        hasObservedScreenVisibility = true
        if (shouldRefresh) load()
    }

    fun load() {
        // A call made while a fetch or save is running is dropped, not queued.
        if (_state.value.loading || _state.value.saving) return
        _state.update { it.copy(loading = true, pendingMode = null, errorMessage = null) }
        viewModelScope.launch {
            val session = currentActiveSessionOrNull()
            if (session == null) {
                clearForSignedOutSession()
                return@launch
            }
            // This is false on the first load because confirmedSession is still null. It is also
            // false after an account switch. In both cases the old mode is wiped so another
            // account's value is never shown.
            val sameSession = confirmedSession?.let { isMatchingActiveSession(expected = it, current = session) } == true
            if (!sameSession) {
                confirmedMode = null
                confirmedSession = null
                _state.value = SearchModeSettingsUiState(loading = true)
            }
            runCatching {
                val mode = api.getSettings(AuthSessionTag(session.epoch)).toSearchModeSettingOrDefault()
                // The session is checked again after the suspension, because a sign-out or account
                // switch may have happened while the request was pending.
                if (!isStillActive(session)) {
                    clearForSessionChange()
                    return@launch
                }
                confirmedMode = mode
                confirmedSession = session
                _state.value = SearchModeSettingsUiState(mode = mode)
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                if (!isStillActive(session)) {
                    clearForSessionChange()
                    return@launch
                }
                val preserved = confirmedSession?.let { isMatchingActiveSession(expected = it, current = session) } == true
                _state.value = SearchModeSettingsUiState(
                    mode = if (preserved) confirmedMode else null,
                    errorMessage = "Не удалось загрузить режим поиска. Проверьте соединение и попробуйте ещё раз."
                )
            }
        }
    }

    fun selectMode(requested: SearchModeSetting) {
        if (_state.value.loading || _state.value.saving) return
        val session = confirmedSession
        // Falls back to the displayed mode when no confirmed value is held.
        val confirmed = confirmedMode ?: _state.value.mode
        if (session == null || confirmed == null) {
            _state.update {
                it.copy(
                    errorMessage = "Войдите в аккаунт и заново откройте настройки поиска."
                )
            }
            return
        }
        // Choosing the mode that is already confirmed sends no request; it only clears any pending
        // choice and error.
        if (requested == confirmed) {
            _state.update { it.copy(pendingMode = null, errorMessage = null) }
            return
        }
        // pendingMode shows the requested choice while the save runs.
        _state.update { it.copy(saving = true, pendingMode = requested, errorMessage = null) }
        viewModelScope.launch {
            // The session comes from the last confirmation, so it is checked before anything is
            // sent.
            if (!isStillActive(session)) {
                clearForSessionChange()
                return@launch
            }
            runCatching {
                val response = api.updateSearchModeSetting(
                    requested.toPatchRequestBody(),
                    AuthSessionTag(session.epoch)
                )
                // Turning a non-success status into a throw sends it down the same recovery path
                // as a network error.
                if (!response.isSuccessful) {
                    throw HttpException(response)
                }
                if (!isStillActive(session)) {
                    clearForSessionChange()
                    return@launch
                }
                // The mode in the response body is preferred. If the body is missing or cannot be
                // read as a mode, the setting is fetched again.
                val persisted = response.body()?.toSearchModeSettingOrNull()
                    ?: api.getSettings(AuthSessionTag(session.epoch)).toSearchModeSettingOrDefault()
                if (!isStillActive(session)) {
                    clearForSessionChange()
                    return@launch
                }
                confirmedMode = persisted
                confirmedSession = session
                _state.value = SearchModeSettingsUiState(mode = persisted)
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                if (!isStillActive(session)) {
                    clearForSessionChange()
                    return@launch
                }
                // After a failed save, the server is read again, because the change may have been
                // applied anyway.
                runCatching {
                    val persisted = api.getSettings(AuthSessionTag(session.epoch)).toSearchModeSettingOrDefault()
                    if (!isStillActive(session)) {
                        clearForSessionChange()
                        return@launch
                    }
                    confirmedMode = persisted
                    confirmedSession = session
                    _state.value = SearchModeSettingsUiState(
                        mode = persisted,
                        errorMessage = if (persisted == requested) {
                            null
                        } else {
                            "Сервер не применил выбранный режим. Показано актуальное значение."
                        }
                    )
                }.onFailure { refreshFailure ->
                    if (refreshFailure is CancellationException) throw refreshFailure
                    if (!isStillActive(session)) {
                        clearForSessionChange()
                        return@launch
                    }
                    // With both fields cleared and no mode in the state, a later selectMode finds
                    // confirmed == null and asks the user to reopen the settings until a load
                    // succeeds.
                    confirmedMode = null
                    confirmedSession = null
                    _state.value = SearchModeSettingsUiState(
                        errorMessage = "Не удалось подтвердить сохранение режима. Обновите настройку и попробуйте снова."
                    )
                }
            }
        }
    }

    /**
     * Replaces the whole state with a fresh one that carries only this message.
     */
    private fun clearForSessionChange() {
        confirmedMode = null
        confirmedSession = null
        _state.value = SearchModeSettingsUiState(
            errorMessage = "Аккаунт изменился. Откройте настройки поиска ещё раз."
        )
    }

    private fun clearForSignedOutSession() {
        confirmedMode = null
        confirmedSession = null
        _state.value = SearchModeSettingsUiState(
            errorMessage = "Войдите в аккаунт, чтобы настроить поиск и рассуждение."
        )
    }

    // Returns the stored session only when it counts as an active one.
    private suspend fun currentActiveSessionOrNull(): AuthSessionSnapshot? {
        val session = tokenStore.currentSession()
        // The snapshot is passed as both expected and current, so the result depends on that
        // snapshot alone.
        return session.takeIf { isMatchingActiveSession(expected = it, current = it) }
    }

    /**
     * The token store is read again on every call, so each check after a suspension sees the
     * session as it is at that moment.
     */
    private suspend fun isStillActive(expected: AuthSessionSnapshot): Boolean {
        return isMatchingActiveSession(expected = expected, current = tokenStore.currentSession())
    }
}
