package com.fentatro.app.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.prefs.BaseTheme
import com.fentatro.app.data.prefs.TextSizeMode
import com.fentatro.app.data.profile.ProfileAvatarSessionChangedException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preferences (theme, accent, scale, etc.) are persisted via [AppPreferences]
 */
class SettingsViewModel(
    private val tokenStore: TokenStore,
    private val appPreferences: AppPreferences
) : ViewModel() {
    private val _profileAvatarUpdate = MutableStateFlow(ProfileAvatarUpdateState())
    private var profileAvatarUpdateJob: Job? = null

    // ── Appearance preferences (persisted) ───────────────────────────────────

    fun setBaseTheme(theme: BaseTheme) {
        viewModelScope.launch { appPreferences.setBaseTheme(theme) }
    }

    fun setAccentMode(accent: AccentMode) {
        viewModelScope.launch { appPreferences.setAccentMode(accent) }
    }

    fun setTextSizeMode(mode: TextSizeMode) {
        viewModelScope.launch { appPreferences.setTextSizeMode(mode) }
    }

    fun setInterfaceScale(scale: Float) {
        viewModelScope.launch { appPreferences.setInterfaceScale(scale) }
    }

    fun importProfileAvatar(source: Uri) {
        if (profileAvatarUpdateJob?.isActive == true) {
            // Only one avatar update runs at a time.
            return
        }

        // The job is kept so the next call can tell whether this update is still active.
        profileAvatarUpdateJob = viewModelScope.launch {
            _profileAvatarUpdate.value = ProfileAvatarUpdateState(isLoading = true)
            try {
                // The session is read once, and that same snapshot is handed to the upload, so the
                // upload works with the session as it was when it started.
                val snapshot = tokenStore.currentSession()
                if (snapshot.accessToken.isNullOrBlank()) {
                    // Fail fast if there's no access token.
                    throw ProfileAvatarSessionChangedException()
                }
                // The update itself is not cancelled together with the screen.
                withContext(NonCancellable) {
                    uploadProfileAvatar(source, snapshot)
                }
                // Reached only when the upload returned without throwing.
                _profileAvatarUpdate.value = ProfileAvatarUpdateState(isLoading = false)
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the coroutine, instead of the
                // catch below showing the cancellation to the user as an avatar error.
                throw cancelled
            } catch (error: Throwable) {
                _profileAvatarUpdate.value = ProfileAvatarUpdateState(error = error)
            }
        }
    }

    fun clearProfileAvatarUpdateError() {
        // Ignored while an upload runs, so the loading state cannot be reset underneath an active
        // job.
        if (_profileAvatarUpdate.value.isLoading) {
            return
        }
        _profileAvatarUpdate.value = ProfileAvatarUpdateState()
    }

    // ── App preferences (persisted) ──────────────────────────────────────────

    fun setReduceAnimations(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setReduceAnimations(enabled) }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setNotificationsEnabled(enabled) }
    }

    fun setChatReplies(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setChatReplies(enabled) }
    }

}
