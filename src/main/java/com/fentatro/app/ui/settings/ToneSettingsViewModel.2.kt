/*
 * Drives the tone-style settings screen: it loads the settings for the current session, lets the
 * user pick a built-in preset or edit three custom text fields, and saves the choice to the
 * server. Every change is published as a ToneSettingsUiState through one StateFlow.
 * Server-confirmed settings are remembered together with the session snapshot they were fetched
 * under. Each network result is rechecked against the current session before use, so a sign-out or
 * account switch mid-request discards the result and resets the screen. Loading and saving exclude
 * each other: every entry point returns early while either flag is set.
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

@HiltViewModel
class ToneSettingsViewModel @Inject constructor(
    private val api: ApiService,
    private val tokenStore: AuthTokenStore,
) : ViewModel() {
    /**
     * Every mutation goes through update or a whole replacement, so collectors always see complete
     * snapshots.
     */
    private val _state = MutableStateFlow(ToneSettingsUiState())
    val state: StateFlow<ToneSettingsUiState> = _state.asStateFlow()

    /**
     * Last settings confirmed by the server or by a no-op save; it is set and cleared together
     * with confirmedSession, so a non-null confirmedSession means this value belongs to that
     * account.
     */
    private var confirmedSettings: ToneSettingsModel? = null
    private var confirmedSession: AuthSessionSnapshot? = null

    init {
        // Fetching starts as soon as the ViewModel is created, before any screen callback arrives.
        load()
    }

    fun onScreenVisible() {
        // Skipped while a request is in flight, because that request finishes with its own session
        // check.
        if (_state.value.loading || _state.value.saving) {
            return
        }
        viewModelScope.launch {
            val activeSession = currentActiveSessionOrNull()
            if (activeSession == null) {
                clearForSignedOutSession()
                return@launch
            }
            val confirmed = confirmedSession
            // Reloads only when nothing is confirmed yet or the account changed; returning with
            // the same session keeps the current state, including unsaved custom text.
            if (confirmed == null || !isMatchingActiveSession(confirmed, activeSession)) {
                load()
            }
        }
    }

    fun load() {
        if (_state.value.loading || _state.value.saving) {
            return
        }
        // The loading flag is set synchronously, before the coroutine starts, so a second call
        // made right away hits the guard above.
        _state.update { current ->
            current.copy(
                loading = true,
                error = null,
            )
        }
        viewModelScope.launch {
            val session = currentActiveSessionOrNull()
            if (session == null) {
                clearForSignedOutSession()
                return@launch
            }
            val confirmed = confirmedSession
            // A different account must not briefly see the previous account's settings, so the
            // whole state is reset to an empty loading state before fetching.
            if (confirmed == null || !isMatchingActiveSession(confirmed, session)) {
                confirmedSettings = null
                confirmedSession = null
                _state.value = ToneSettingsUiState(loading = true)
            }

            try {
                // The session epoch travels with the request as a tag; the session is read again
                // after this suspend point, since the user may have signed out or switched
                // accounts meanwhile.
                val settings = api.getSettings(AuthSessionTag(session.epoch)).toToneSettingsModel()
                if (!isStillActive(session)) {
                    clearForSessionChange()
                    return@launch
                }
                confirmedSettings = settings
                confirmedSession = session
                // Custom fields are refilled from the server values through the same
                // limitToneCustomField used for typed input, and any pending draftProfile is
                // dropped.
                _state.update { current ->
                    current.copy(
                        loading = false,
                        error = null,
                        settings = settings,
                        draftProfile = null,
                        customWhoYou = settings.toneCustomWhoYou.orEmpty().limitToneCustomField(),
                        customWhoUser = settings.toneCustomWhoUser.orEmpty().limitToneCustomField(),
                        customHowReply = settings.toneCustomHowReply.orEmpty().limitToneCustomField(),
                    )
                }
            } catch (error: Throwable) {
                // Cancellation, such as the ViewModel being cleared, must propagate instead of
                // being shown as a load error.
                if (error is CancellationException) throw error
                if (!isStillActive(session)) {
                    clearForSessionChange()
                    return@launch
                }
                val previous = confirmedSettings
                val previousSession = confirmedSession
                // Old settings stay visible only if they belong to this same session; after an
                // account switch confirmedSession was nulled above, so displayedSettings is null.
                val displayedSettings = previous.takeIf {
                    previousSession?.let { isMatchingActiveSession(it, session) } == true
                }
                _state.update { current ->
                    current.copy(
                        loading = false,
                        error = "Не удалось загрузить стиль. Проверьте соединение и попробуйте ещё раз.",
                        settings = displayedSettings,
                    )
                }
            }
        }
    }

    fun selectPreset(profile: String) {
        // Unknown profile ids are ignored; a preset carries no custom text, so all three custom
        // fields are sent as null.
        if (profile !in BuiltInToneProfileIds) {
            return
        }
        save(ToneSettingsModel(profile, null, null, null))
    }

    fun selectCustom() {
        if (_state.value.saving || _state.value.loading) return
        // Needs some settings already known; it only marks the custom draft and sends nothing
        // until saveCustom.
        if (_state.value.settings == null && confirmedSettings == null) return
        _state.update { current ->
            current.copy(
                error = null,
                draftProfile = ToneProfileCustom,
            )
        }
    }

    fun setCustomWhoYou(value: String) {
        if (_state.value.saving || _state.value.loading) return
        // Input is passed through limitToneCustomField before it is stored, the same function
        // applied to values from the server.
        _state.update { current ->
            current.copy(
                customWhoYou = value.limitToneCustomField(),
            )
        }
    }

    fun setCustomWhoUser(value: String) {
        if (_state.value.saving || _state.value.loading) return
        _state.update { current ->
            current.copy(
                customWhoUser = value.limitToneCustomField(),
            )
        }
    }

    fun setCustomHowReply(value: String) {
        if (_state.value.saving || _state.value.loading) return
        _state.update { current ->
            current.copy(
                customHowReply = value.limitToneCustomField(),
            )
        }
    }

    fun saveCustom() {
        if (_state.value.saving || _state.value.loading) return
        // The request is built from the field values as they are at the moment of the call.
        save(
            customToneSettings(
                whoYou = _state.value.customWhoYou,
                whoUser = _state.value.customWhoUser,
                howReply = _state.value.customHowReply,
            ),
        )
    }

    private fun save(requested: ToneSettingsModel) {
        if (_state.value.saving || _state.value.loading) {
            return
        }
        // Both values are captured before launching, so the coroutine checks against the session
        // and settings current when the save was requested, not ones changed later.
        val expectedSession = confirmedSession
        val rollbackSettings = confirmedSettings ?: _state.value.settings
        // Without a confirmed session there is no account to tag and nothing to roll back to, so
        // the save is refused with a sign-in message.
        if (expectedSession == null || rollbackSettings == null) {
            _state.update {
                it.copy(
                    saving = false,
                    error = "Войдите в аккаунт и заново откройте настройки стиля общения.",
                )
            }
            return
        }
        // draftProfile takes the requested profile at once, so the pending choice is visible while
        // the request runs.
        _state.update { current ->
            current.copy(
                saving = true,
                error = null,
                draftProfile = requested.toneProfile,
            )
        }
        viewModelScope.launch {
            if (!isStillActive(expectedSession)) {
                clearForSessionChange()
                return@launch
            }
            // When the request equals the rollback settings, no network call is made: the values
            // are re-confirmed and the custom fields reset to them.
            if (requested == rollbackSettings) {
                confirmedSettings = rollbackSettings
                confirmedSession = expectedSession
                _state.update { current ->
                    current.copy(
                        saving = false,
                        error = null,
                        settings = rollbackSettings,
                        draftProfile = null,
                        customWhoYou = rollbackSettings.toneCustomWhoYou.orEmpty().limitToneCustomField(),
                        customWhoUser = rollbackSettings.toneCustomWhoUser.orEmpty().limitToneCustomField(),
                        customHowReply = rollbackSettings.toneCustomHowReply.orEmpty().limitToneCustomField(),
                    )
                }
                return@launch
            }
            try {
                val saved = api.updateSettings(
                    requested.toPatchRequestBody(),
                    AuthSessionTag(expectedSession.epoch),
                ).toToneSettingsModel()
                // Same post-suspend session check as in load; a result for a previous account is
                // thrown away.
                if (!isStillActive(expectedSession)) {
                    clearForSessionChange()
                    return@launch
                }
                confirmedSettings = saved
                confirmedSession = expectedSession
                _state.update { current ->
                    current.copy(
                        saving = false,
                        error = null,
                        settings = saved,
                        draftProfile = null,
                        customWhoYou = saved.toneCustomWhoYou.orEmpty().limitToneCustomField(),
                        customWhoUser = saved.toneCustomWhoUser.orEmpty().limitToneCustomField(),
                        customHowReply = saved.toneCustomHowReply.orEmpty().limitToneCustomField(),
                    )
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                if (!isStillActive(expectedSession)) {
                    clearForSessionChange()
                    return@launch
                }
                // confirmedSettings and confirmedSession are left unchanged on failure, so a later
                // failed save rolls back to the same values; keepCustomDraft is true only for
                // custom saves.
                rollbackSave(
                    rollbackSettings,
                    keepCustomDraft = requested.toneProfile == ToneProfileCustom,
                    message = "Не удалось сохранить стиль. Изменения не применены — попробуйте ещё раз.",
                )
            }
        }
    }

    // Restores the last confirmed settings; the custom editor stays open when a custom save failed.
    private fun rollbackSave(
        settings: ToneSettingsModel,
        keepCustomDraft: Boolean,
        message: String,
    ) {
        // The custom text fields are not touched, so whatever the user typed survives the failure
        // for a retry.
        _state.update { current ->
            current.copy(
                saving = false,
                error = message,
                settings = settings,
                draftProfile = if (keepCustomDraft) ToneProfileCustom else null,
            )
        }
    }

    /**
     * Everything is wiped, not just the error, because the remaining fields belong to the previous
     * account; with confirmedSession null, the next onScreenVisible or load fetches afresh.
     */
    private fun clearForSessionChange() {
        confirmedSettings = null
        confirmedSession = null
        _state.value = ToneSettingsUiState(
            error = "Аккаунт изменился. Откройте настройки стиля ещё раз.",
        )
    }

    /**
     * Same reset as clearForSessionChange but with a sign-in prompt, used when no active session
     * exists at all.
     */
    private fun clearForSignedOutSession() {
        confirmedSettings = null
        confirmedSession = null
        _state.value = ToneSettingsUiState(
            error = "Войдите в аккаунт, чтобы загрузить стиль общения.",
        )
    }

    private suspend fun currentActiveSessionOrNull(): AuthSessionSnapshot? {
        val snapshot = tokenStore.currentSession()
        // The snapshot is checked against itself, so null comes back whenever
        // isMatchingActiveSession rejects the current snapshot on its own; callers treat that as
        // signed out.
        return snapshot.takeIf { isMatchingActiveSession(it, snapshot) }
    }

    /**
     * Reads the session from the token store again, so it returns false if the session changed
     * during a suspend.
     */
    private suspend fun isStillActive(expected: AuthSessionSnapshot): Boolean =
        isMatchingActiveSession(expected, tokenStore.currentSession())
}
