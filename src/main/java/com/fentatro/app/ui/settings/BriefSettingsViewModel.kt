/*
 * Backs the brief settings screen with a single UI state flow. load() fetches the settings and the
 * last tune status, and each edit is written to that state at once and then saved to the server
 * inside saveMutex. Two counters, loadGeneration and saveGeneration, are captured when a request
 * starts and compared when it returns, so that stale responses are dropped. Every request carries
 * the session epoch. When the active session no longer matches, the state is reset and the
 * settings are loaded again. regenerateNow and undoTune run on their own and do not take the
 * mutex.
 */
package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.BriefTuneUndoRequest
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

@HiltViewModel
class BriefSettingsViewModel @Inject constructor(
    private val api: ApiService,
    private val tokenStore: TokenStore
) : ViewModel() {
    private val _state = MutableStateFlow(BriefSettingsUiState())
    val state: StateFlow<BriefSettingsUiState> = _state.asStateFlow()

    // Edits are applied optimistically to [_state] and then saved to the server.
    // Only one save runs at a time; a newer edit supersedes an outstanding one,
    // whose response is then not applied to the UI state.
    private val saveMutex = Mutex()
    /**
     * Bumped once for each accepted edit. Save coroutines compare their captured value with it to
     * learn whether a newer edit has replaced them. load() also snapshots it to detect an edit
     * made while a load is in flight.
     */
    private var saveGeneration = 0L
    /**
     * Epoch of the session under which lastConfirmedSettings was returned by the server.
     * updateSettings ignores edits while this is null, so nothing can be edited until a load or
     * save has succeeded.
     */
    private var lastConfirmedSessionEpoch: Long? = null
    private var lastConfirmedSettings: BriefSettingsModel? = null
    /**
     * Only the load whose captured value still equals this field may write results into the state.
     */
    private var loadGeneration = 0L

    init { load() }

    fun load() {
        // A load during an optimistic save could overwrite the pending edit, so the call is
        // ignored while saving is true.
        if (_state.value.saving) return
        loadGeneration += 1
        val generation = loadGeneration
        val startedGeneration = saveGeneration
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching { requireActiveSession() }
                .onFailure { throwable ->
                    if (generation == loadGeneration) {
                        // A superseded load must not wipe state that a newer load owns, so only
                        // the newest load clears it.
                        clearConfirmedSettings()
                        _state.update {
                            it.copy(
                                loading = false,
                                saving = false,
                                settings = null,
                                error = throwable.userMessage(),
                            )
                        }
                    }
                    return@launch
                }
                .onSuccess { session ->
                    val sessionTag = AuthSessionTag(session.epoch)
                    // Taking the save lock orders this read after any running save, so the read
                    // cannot return data from before that save completes.
                    val settings = saveMutex.withLock {
                        runCatching {
                            withContext(Dispatchers.IO) {
                                api.getBriefSettings(sessionTag).toModel()
                            }
                        }
                    }
                    // A failed tune-status read is tolerated.
                    val lastTune = runCatching {
                        withContext(Dispatchers.IO) { api.lastBriefTune(sessionTag) }
                    }.getOrNull()
                    // A newer load() was started meanwhile, so its results replace this one and
                    // everything here is discarded.
                    if (generation != loadGeneration) return@launch
                    // The account changed during the requests. The data belongs to the old
                    // session, so the state is cleared and a new load starts, which raises
                    // loadGeneration again.
                    if (!session.isActive()) {
                        resetForSessionChange()
                        load()
                        return@launch
                    }
                    // An edit began while this load was running. Applying the server copy would
                    // undo the edit on screen, so only the loading flag is cleared.
                    if (startedGeneration != saveGeneration) {
                        _state.update { it.copy(loading = false) }
                        return@launch
                    }
                    settings.fold(
                        onSuccess = { loaded ->
                            rememberConfirmed(loaded, session.epoch)
                            _state.update {
                                it.copy(
                                    loading = false,
                                    settings = loaded,
                                    lastTuneId = lastTune?.id,
                                    lastTuneSummary = lastTune?.action?.humanSummary(),
                                    error = null,
                                )
                            }
                        },
                        onFailure = { throwable ->
                            val fallback = lastConfirmedSessionEpoch
                                ?.takeIf { it == session.epoch }
                                ?.let { lastConfirmedSettings }
                            _state.update {
                                // The last confirmed copy is shown only if it came from this same
                                // session epoch. Otherwise settings become null.
                                it.copy(
                                    loading = false,
                                    settings = fallback,
                                    error = "Не удалось загрузить настройки: ${throwable.userMessage()}",
                                )
                            }
                        },
                    )
                }
        }
    }

    fun updateSettings(transform: (BriefSettingsModel) -> BriefSettingsModel) {
        // The edit is a no-op when nothing is loaded or when the normalized result equals the
        // current settings.
        val current = _state.value.settings ?: return
        val normalized = transform(current).normalized()
        if (normalized == current) return
        val ownerSessionEpoch = lastConfirmedSessionEpoch ?: return

        // The increment comes first, so an earlier edit's coroutine sees a different value and
        // treats itself as superseded.
        val generation = ++saveGeneration
        // The state is updated before any network call. The next edit's transform therefore starts
        // from this optimistic value, which is why skipping a superseded save loses nothing.
        _state.update {
            it.copy(
                loading = false,
                saving = true,
                settings = normalized,
                error = null,
            )
        }
        viewModelScope.launch {
            var reloadAfterLockRelease = false
            saveMutex.withLock {
                // For example, with two quick toggles the first coroutine holds generation 1 while
                // saveGeneration is 2. It skips its request, and the second coroutine saves
                // settings that contain both toggles.
                if (generation != saveGeneration) return@withLock
                runCatching { requireActiveSession() }
                    .onFailure { throwable ->
                        if (generation == saveGeneration) {
                            clearConfirmedSettings()
                            _state.update {
                                it.copy(
                                    loading = false,
                                    saving = false,
                                    settings = null,
                                    error = throwable.userMessage(),
                                )
                            }
                        }
                    }
                    .onSuccess { session ->
                        if (session.epoch != ownerSessionEpoch) {
                            // The session differs from the one that confirmed the settings being
                            // edited. Only the newest edit resets the state and schedules a
                            // reload.
                            if (generation == saveGeneration) {
                                resetForSessionChange()
                                // The load call is deferred until after the lock block, through
                                // the flag checked after withLock.
                                reloadAfterLockRelease = true
                            }
                            return@withLock
                        }
                        val result = runCatching {
                            withContext(Dispatchers.IO) {
                                api.saveBriefSettings(
                                    normalized.toDto(),
                                    AuthSessionTag(session.epoch)
                                ).toModel()
                            }
                        }
                        // The session ended or changed while the request was in flight, so the
                        // response is not applied to this account's state.
                        if (!session.isActive()) {
                            if (generation == saveGeneration) {
                                resetForSessionChange()
                                reloadAfterLockRelease = true
                            }
                            return@withLock
                        }
                        // Recorded even when superseded, so a later failure falls back to the
                        // newest copy the server accepted.
                        result.onSuccess { stored ->
                            rememberConfirmed(stored, session.epoch)
                        }
                        // A newer edit owns the UI now. The saving flag stays true for that edit.
                        if (generation != saveGeneration) return@withLock
                        result.fold(
                            onSuccess = { stored ->
                                _state.update {
                                    it.copy(
                                        saving = false,
                                        settings = stored,
                                        error = null,
                                    )
                                }
                            },
                            onFailure = { throwable ->
                                val fallback = lastConfirmedSessionEpoch
                                    ?.takeIf { it == session.epoch }
                                    ?.let { lastConfirmedSettings }
                                _state.update {
                                    // On a failed save, the screen reverts to the last
                                    // server-confirmed copy for this epoch, or to null.
                                    it.copy(
                                        saving = false,
                                        settings = fallback,
                                        error = "Не удалось сохранить: ${throwable.userMessage()}",
                                    )
                                }
                            }
                        )
                    }
            }
            // load() now passes its saving guard because resetForSessionChange set saving to
            // false.
            if (reloadAfterLockRelease) load()
        }
    }

    private fun rememberConfirmed(settings: BriefSettingsModel, sessionEpoch: Long) {
        lastConfirmedSettings = settings
        lastConfirmedSessionEpoch = sessionEpoch
    }

    private fun clearConfirmedSettings() {
        lastConfirmedSettings = null
        lastConfirmedSessionEpoch = null
    }

    /**
     * Also clears loading and saving, so a following load() is not blocked by its saving guard.
     */
    private fun resetForSessionChange() {
        clearConfirmedSettings()
        _state.update { it.copy(loading = false, saving = false, settings = null, error = null) }
    }

    /**
     * Removes the axis if it is present, or appends it and keeps the first three. For example,
     * with [a, b, c], toggling d yields [a, b, c, d].take(3), which is [a, b, c], so d is dropped.
     */
    fun toggleAxis(axisId: String) = updateSettings {
        val updated = if (axisId in it.axes) it.axes - axisId
        else (it.axes + axisId).take(3)
        it.copy(axes = updated)
    }

    fun addTheme(raw: String) {
        // Input is trimmed, and blank input is ignored. Duplicates collapse, and only the first 20
        // themes are kept, so a new theme added to a full list is dropped.
        val value = raw.trim()
        if (value.isBlank()) return
        updateSettings { it.copy(themes = (it.themes + value).distinct().take(20)) }
    }

    fun removeTheme(theme: String) = updateSettings {
        it.copy(themes = it.themes.filterNot { current -> current == theme })
    }

    fun setProfession(profession: String) = updateSettings { it.copy(profession = profession) }

    /**
     * The regenerating flag stops overlapping requests. statusText is cleared at the start so an
     * old message does not linger.
     */
    fun regenerateNow() {
        if (_state.value.regenerating) return
        viewModelScope.launch {
            _state.update { it.copy(regenerating = true, statusText = null) }
            // Without an active account, the flag is cleared and no status text is shown.
            val session = runCatching { requireActiveSession() }.getOrElse {
                _state.update { state -> state.copy(regenerating = false) }
                return@launch
            }
            runCatching {
                withContext(Dispatchers.IO) { api.generateMorningBrief(AuthSessionTag(session.epoch)) }
            }.onSuccess { brief ->
                if (!session.isActive()) {
                    _state.update { it.copy(regenerating = false) }
                    return@launch
                }
                // A missing card list counts as zero, which selects the quiet-day message, as does
                // the quietDay flag.
                val cards = brief.cards?.size ?: 0
                val text = if (brief.quietDay || cards == 0) {
                    "Сегодня тихо — без важных событий. Появится что-то новое — пересоберу."
                } else {
                    "Готово: $cards карточек на сегодня. Открой главный экран."
                }
                _state.update { it.copy(regenerating = false, statusText = text) }
            }.onFailure {
                if (!session.isActive()) {
                    _state.update { it.copy(regenerating = false) }
                    return@launch
                }
                _state.update {
                    it.copy(regenerating = false, statusText = "Не удалось обновить, попробуй ещё раз")
                }
            }
        }
    }

    /**
     * A failure of the undo request is ignored. The settings are reloaded only if the same session
     * is still active, so the reload shows the server's current state.
     */
    fun undoTune(id: String) {
        viewModelScope.launch {
            val session = runCatching { requireActiveSession() }.getOrElse { return@launch }
            runCatching {
                withContext(Dispatchers.IO) {
                    api.undoBriefTune(BriefTuneUndoRequest(id), AuthSessionTag(session.epoch))
                }
            }
            if (session.isActive()) load()
        }
    }

    /**
     * The failure raised here becomes an error whose message reaches the UI through userMessage.
     */
    private suspend fun requireActiveSession(): AuthSessionSnapshot {
        val session = tokenStore.currentSession()
        if (session.accessToken.isNullOrBlank()) error("No active account")
        return session
    }

    /**
     * True only when withMatchingActiveSession runs the block and returns true. Any other result,
     * including null, means the session is no longer the active one.
     */
    private suspend fun AuthSessionSnapshot.isActive(): Boolean =
        tokenStore.withMatchingActiveSession(this) { true } == true

    /**
     * HTTP failures show only their status code, for example "HTTP 500". Other failures show their
     * message, or a fixed fallback when the message is null.
     */
    private fun Throwable.userMessage(): String =
        if (this is HttpException) "HTTP ${code()}" else message ?: "неизвестная ошибка"
}
