package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.ui.executeLogoutAction
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val tokenStore: TokenStore,
) : ViewModel() {

    private val _briefRequest = MutableStateFlow<BriefRequestState>(BriefRequestState.Idle)

    /**
     * Puts the brief request back to Idle, its initial state.
     */
    fun resetBriefState() { _briefRequest.value = BriefRequestState.Idle }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // Retry calls logout again with the same onDone, starting a fresh coroutine and
            // action.
            beginAction("logout", "Завершаю сеанс", retry = { logout(onDone) })
            executeLogoutAction(
                logoutStep = { tokenStore.clearSessionCompletely() },
                onSuccess = {
                    finishAction("logout", "Сеанс завершён")
                    onDone()
                },
                onError = { error ->
                    failAction(
                        actionId = "logout",
                        error = error,
                        title = "Не удалось выйти",
                        retry = { logout(onDone) },
                    )
                },
            )
        }
    }

    private fun Throwable.passwordMessage(): String = when {
        // A 401 here means the current password was rejected, not an expired session, so it gets
        // its own message.
        this is HttpException && code() == 401 -> "Текущий пароль неверный"
        this is IOException -> "Нет связи, попробуй ещё раз"
        else -> message ?: "Не удалось сменить пароль"
    }

    private suspend fun requireActiveSession(): AuthSessionSnapshot {
        val session = tokenStore.currentSession()
        // Null or blank access token counts as signed out; check throws IllegalStateException so
        // the caller gets a failure instead of a session without a token.
        check(!session.accessToken.isNullOrBlank()) { "No active account" }
        return session
    }

    // True only when the stored session still matches the expected one.
    private suspend fun isSessionActive(expectedSession: AuthSessionSnapshot): Boolean =
        tokenStore.withMatchingActiveSession(expectedSession, { true }) == true
}
