/*
 * Sends a web pairing code for confirmation and exposes the outcome as a result dialog in
 * observable state. confirm marks loading, checks the current session has an access token, posts
 * the code tagged with the session epoch, then maps success flags, HTTP 410, HTTP 429 or other
 * failures to a dialog and clears loading; dismissDialog hides it.
 */
package com.fentatro.app.ui.webpair

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.WebPairConfirmRequest
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import retrofit2.HttpException

@HiltViewModel
class WebPairConfirmViewModel @Inject constructor(
    private val api: ApiService,
    private val tokenStore: TokenStore,
) : ViewModel() {
    private val _state = MutableStateFlow(WebPairConfirmUiState())
    val state: StateFlow<WebPairConfirmUiState> = _state.asStateFlow()

    fun confirm(pairCode: String) {
        // Drops a new call while a request is still running.
        if (_state.value.loading) return
        viewModelScope.launch {
            val defaultError = "Не удалось подключить веб. Попробуй ещё раз."
            _state.update { it.copy(loading = true, dialog = null) }
            val dialog = try {
                val session = tokenStore.currentSession()
                // A blank or missing token throws here and ends as an Error dialog reading "No
                // active account".
                check(!session.accessToken.isNullOrBlank()) { "No active account" }
                val response = api.confirmWebPair(
                    WebPairConfirmRequest(pairCode),
                    AuthSessionTag(session.epoch),
                )
                if (response.success || response.ok) {
                    WebPairDialog.Success
                } else {
                    WebPairDialog.Error(response.message ?: defaultError)
                }
            } catch (cause: Throwable) {
                // Non-HTTP failures yield a null code and fall to Error, using the exception
                // message when present.
                when ((cause as? HttpException)?.code()) {
                    410 -> WebPairDialog.Expired
                    429 -> WebPairDialog.RateLimited
                    else -> WebPairDialog.Error(cause.message ?: defaultError)
                }
            }
            _state.update { it.copy(loading = false, dialog = dialog) }
        }
    }

    fun dismissDialog() {
        _state.update { it.copy(dialog = null) }
    }
}
