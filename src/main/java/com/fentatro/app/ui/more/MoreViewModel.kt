/*
 * Feeds the More screen with the profile, the avatar URI and the appearance preferences, and runs
 * logout. The profile and avatar flows are shared with stateIn and stay active for five seconds
 * after the last collector leaves. Logout progress moves through logoutState: idle, then loading,
 * then idle again or an error.
 */
package com.fentatro.app.ui.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.auth.AuthRepository
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.ui.executeLogoutAction
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class MoreViewModel @Inject constructor(
  private val authRepository: AuthRepository,
  appPreferences: AppPreferences,
) : ViewModel() {
  val profile = authRepository.profile.stateIn(
    viewModelScope,
    SharingStarted.WhileSubscribed(5_000),
    "" to "",
  )

  val profileAvatarUri = appPreferences.profileAvatarUri
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

  val appearancePreferences = appPreferences.appearancePreferences

  private val _logoutState = MutableStateFlow(LogoutUiState())
  val logoutState = _logoutState.asStateFlow()

  fun logout(onDone: () -> Unit) {
    // A second call while loading is ignored, so only one logout runs at a time.
    if (_logoutState.value.loading) return

    viewModelScope.launch {
      _logoutState.value = LogoutUiState(loading = true)

      executeLogoutAction(
        logout = {
          withContext(Dispatchers.IO) {
            authRepository.logout()
          }
        },
        onSuccess = {
          _logoutState.value = LogoutUiState()
          onDone()
        },
        onFailure = { failure ->
          val message = failure.localizedMessage
            ?.takeIf { it.isNotBlank() }
            ?: "Не удалось безопасно завершить выход. Попробуйте ещё раз."
          _logoutState.value = LogoutUiState(error = message)
        },
      )
    }
  }

  fun clearLogoutFailure() {
    // Skipped while loading, so dismissing an error cannot wipe the state of a logout still
    // running.
    if (!_logoutState.value.loading) {
      _logoutState.value = LogoutUiState()
    }
  }

}
