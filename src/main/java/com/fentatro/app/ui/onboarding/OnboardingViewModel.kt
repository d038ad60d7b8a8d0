/*
 * Drives the onboarding, login, password-change, password-reset and logout screens through one
 * OnboardingState held in a MutableStateFlow, with email, password and focus also mirrored into
 * SavedStateHandle so they survive process recreation. Each action checks the current state,
 * launches on viewModelScope, sets a loading flag, calls AuthRepository and then writes a result
 * or an error message back. Leaving onboarding for chat works in three steps: a back-stack plan is
 * staged in OnboardingExitResultStore, published once the account's onboarding is completed, and
 * acknowledged by the UI after it is applied. Two startupState collectors started in init keep the
 * password-change flag current, promote staged exits and wipe account state after a sign-out.
 */
package com.fentatro.app.ui.onboarding

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.analytics.AnalyticsService
import com.fentatro.app.data.auth.AuthEvent
import com.fentatro.app.data.auth.AuthRepository
import com.fentatro.app.data.auth.AuthStartupState
import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.prefs.AppearancePreferences
import com.fentatro.app.data.prefs.BaseTheme
import com.fentatro.app.data.prefs.ThemeMode
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.ui.executeLogoutAction
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import retrofit2.HttpException

/**
 * ProfileRepository comes in through a Provider, so an instance is only requested when
 * completeOnboarding calls get().
 */
@HiltViewModel
class OnboardingViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val profileRepository: Provider<ProfileRepository>,
    private val appPreferences: AppPreferences,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    val token: Flow<String?> = authRepository.token
    val authEvents: SharedFlow<AuthEvent> = authRepository.authEvents
    /**
     * The map widens Boolean to Boolean? so that null can mean the value is not known yet. Eager
     * sharing starts collecting at construction, so the value is usually ready before the UI reads
     * it.
     */
    val notificationPermissionRequested: StateFlow<Boolean?> = authRepository.notificationPermissionRequested
        .map<Boolean, Boolean?> { it }
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            null,
        )
    val onboardingCompleted: Flow<Boolean> = authRepository.onboardingCompleted
    val appearancePreferences: StateFlow<AppearancePreferences?> = appPreferences.appearancePreferences
    val startupState: StateFlow<AuthStartupState?> = authRepository.startupState

    /**
     * Only email and password are restored from saved state, and they are limited again on the way
     * in. All other fields start from OnboardingState's defaults.
     */
    private val _state = MutableStateFlow(
        OnboardingState(
            email = savedStateHandle.get<String>(LOGIN_EMAIL_KEY).orEmpty().limitLoginEmail(),
            password = savedStateHandle.get<String>(LOGIN_PASSWORD_KEY).orEmpty().limitLoginPassword(),
        ),
    )
    val state: StateFlow<OnboardingState> = _state.asStateFlow()
    /**
     * The focus target is kept only in SavedStateHandle and reaches the UI through getStateFlow.
     * It is never copied into OnboardingState.
     */
    val loginFocusTarget: StateFlow<String?> = savedStateHandle.getStateFlow(LOGIN_FOCUS_KEY, null)
    /**
     * Passed to launchOnboardingCompletion and reset in clearAccountScopedState, so a new account
     * does not inherit the previous account's guard.
     */
    private val onboardingCompletionGuard = OnboardingCompletionGuard()
    private val onboardingExitResultStore = OnboardingExitResultStore(savedStateHandle)
    /**
     * The UI observes this plan and confirms it through acknowledgeAppliedOnboardingExit once the
     * navigation has been applied.
     */
    internal val completedOnboardingExitPlan = onboardingExitResultStore.readyPlan

    init {
        viewModelScope.launch {
            // Keep the password-change flag in step with the startup state.
            startupState.collect { startup ->
                if (startup == null) return@collect
                // Every non-null startup emission overwrites the flag, so a later emission can
                // replace the value set by finishSuccessfulLogin.
                _state.update { it.copy(requiresPasswordChange = startup.requiresPasswordChange) }
            }
        }
        viewModelScope.launch {
            // A token that becomes missing or blank after a signed-in state counts as signing out
            // and clears account state; a signed-in, completed account gets its staged exit plan
            // promoted.
            var signedIn = false
            startupState.collect { startup ->
                if (startup == null) return@collect
                if (startup.token.isNullOrBlank()) {
                    if (signedIn) clearAccountScopedState()
                } else if (shouldPromoteStagedOnboardingExit(startup)) {
                    onboardingExitResultStore.promoteStaged()
                }
                // signedIn is updated after the branches above, so those branches always compare
                // against the previous emission.
                signedIn = !startup.token.isNullOrBlank()
            }
        }
    }

    /**
     * Builds the exit plan for a Chat destination created with its default arguments.
     */
    private fun defaultChatExitPlan(): OnboardingExitBackStackPlan =
        buildOnboardingExitBackStackPlan(OnboardingExitRequest(OnboardingExitDestination.Chat()))

    private suspend fun publishDefaultChatExitForCompletedAccount() {
        // Stage the plan first; publish it only once the account's onboarding is completed.
        val plan = defaultChatExitPlan()
        onboardingExitResultStore.stage(plan)
        // When onboarding is not yet completed the plan stays staged, and the second startupState
        // collector may promote it later.
        if (authRepository.isOnboardingCompleted()) onboardingExitResultStore.publish(plan)
    }

    /**
     * Clears both copies of the password so that neither state nor saved state can restore it.
     */
    private fun clearLoginPassword() {
        savedStateHandle[LOGIN_PASSWORD_KEY] = null
        _state.update { it.copy(password = "") }
    }

    /**
     * The exit is published before the loading flag is cleared, so the UI sees the published plan
     * no later than the end of loading.
     */
    private suspend fun finishSuccessfulLogin(requiresPasswordChange: Boolean) {
        // The chat exit is only published when no password change is pending.
        if (!requiresPasswordChange) publishDefaultChatExitForCompletedAccount()
        savedStateHandle[LOGIN_FOCUS_KEY] = null
        _state.update {
            it.copy(
                loginLoading = false,
                loginError = null,
                requiresPasswordChange = requiresPasswordChange,
            )
        }
        // The password is kept while a change is pending, because changeTemporaryPassword sends
        // the state's password as the current password.
        if (!requiresPasswordChange) clearLoginPassword()
    }

    fun setName(value: String) {
        // Each setter reports its step number to analytics: name is 1, city is 2, interests are 3,
        // and both brief toggles report 4. The time setters report nothing.
        AnalyticsService.trackOnboardingStep(1)
        _state.update { it.copy(name = value) }
    }

    fun setCity(value: String) {
        AnalyticsService.trackOnboardingStep(2)
        _state.update { it.copy(city = value) }
    }

    fun toggleInterest(key: String) {
        AnalyticsService.trackOnboardingStep(3)
        _state.update {
            // Adds the key when it is absent and removes it when present. For interests {a},
            // toggling a gives {} and then toggling b gives {b}.
            it.copy(interests = if (key in it.interests) it.interests - key else it.interests + key)
        }
    }

    fun setMorningEnabled(enabled: Boolean) {
        AnalyticsService.trackOnboardingStep(4)
        _state.update { it.copy(morningBriefEnabled = enabled) }
    }

    fun setMorningTime(time: String) {
        _state.update { it.copy(morningBriefTime = time) }
    }

    fun setEveningEnabled(enabled: Boolean) {
        AnalyticsService.trackOnboardingStep(4)
        _state.update { it.copy(eveningBriefEnabled = enabled) }
    }

    fun setEveningTime(time: String) {
        _state.update { it.copy(eveningBriefTime = time) }
    }

    fun setThemeMode(mode: ThemeMode) {
        // The preference is written asynchronously. appearancePreferences reflects the change only
        // after AppPreferences stores it.
        viewModelScope.launch { appPreferences.setThemeMode(mode) }
    }

    fun setBaseTheme(baseTheme: BaseTheme) {
        viewModelScope.launch { appPreferences.setBaseTheme(baseTheme) }
    }

    fun setAccentMode(accentMode: AccentMode) {
        viewModelScope.launch { appPreferences.setAccentMode(accentMode) }
    }

    fun setReduceAnimations(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setReduceAnimations(enabled) }
    }

    fun setActivationToken(token: String?) {
        // The token is limited the same way as typed input before it reaches the state.
        val normalized = token?.limitActivationToken()
        // Skips the update when the limited token is unchanged and there is no error to clear.
        // Calling it twice with the same token therefore emits one state change.
        if (_state.value.activationToken == normalized && _state.value.loginError == null) return
        _state.update { it.copy(activationToken = normalized, loginError = null) }
    }

    fun setEmail(value: String) {
        val normalized = value.limitLoginEmail()
        // Returns early only when the value is unchanged and there is no login error,
        // forgot-password error or sent flag left to clear. An actual edit also clears the
        // forgot-password result, which belonged to the previous address.
        if (normalized == _state.value.email && _state.value.loginError == null &&
            !_state.value.forgotPasswordSent && _state.value.forgotPasswordError == null
        ) return
        // The saved copy is written before state, so a restore after this point sees the new
        // email.
        savedStateHandle[LOGIN_EMAIL_KEY] = normalized
        _state.update {
            it.copy(
                email = normalized,
                loginError = null,
                forgotPasswordError = null,
                forgotPasswordSent = false,
            )
        }
    }

    fun setPassword(value: String) {
        val normalized = value.limitLoginPassword()
        if (normalized == _state.value.password && _state.value.loginError == null) return
        savedStateHandle[LOGIN_PASSWORD_KEY] = normalized
        _state.update { it.copy(password = normalized, loginError = null) }
    }

    fun setLoginFocusTarget(field: String?) {
        savedStateHandle[LOGIN_FOCUS_KEY] = field
    }

    fun completeOnboarding(onComplete: () -> Unit) {
        // A snapshot is taken before launching, so edits made while the request runs do not change
        // what is sent.
        val current = state.value
        viewModelScope.launch {
            try {
                // The steps run in order: profile update, saveProfile with an empty second
                // argument, then markOnboardingCompleted. If the last one returns false, check
                // throws IllegalStateException, which the generic catch turns into the non-network
                // completion message.
                profileRepository.get().updateProfile(
                    current.name,
                    current.city,
                    current.interests.toList(),
                    current.morningBriefEnabled,
                    current.morningBriefTime,
                    current.eveningBriefEnabled,
                    current.eveningBriefTime,
                )
                authRepository.saveProfile(current.name, "")
                check(authRepository.markOnboardingCompleted()) {
                    "No account is available for onboarding completion"
                }
            } catch (throwable: CancellationException) {
                // java.util.concurrent.CancellationException is the type behind kotlinx's
                // CancellationException on the JVM. Rethrowing it lets scope cancellation end the
                // coroutine instead of showing an error.
                throw throwable
            } catch (throwable: Throwable) {
                _state.update { it.copy(onboardingCompletionError = onboardingCompletionMessage(throwable)) }
                return@launch
            }
            // Analytics and onComplete run only after all three calls have succeeded.
            AnalyticsService.trackOnboardingCompleted()
            onComplete()
        }
    }

    fun login() {
        val current = _state.value
        // Blank credentials or a login already in flight make the call a no-op. The loading flag
        // itself is only set inside the launched coroutine.
        if (current.email.isBlank() || current.password.isBlank() || current.loginLoading) return
        viewModelScope.launch {
            _state.update { it.copy(loginLoading = true, loginError = null) }
            runCatching {
                // The activation token may be null. Failure resets loading and maps the error
                // through loginMessage, while success hands requiresPasswordChange to
                // finishSuccessfulLogin.
                authRepository.login(
                    current.email,
                    current.password,
                    current.activationToken,
                )
            }
                .onFailure { throwable ->
                    _state.update { it.copy(loginLoading = false, loginError = loginMessage(throwable)) }
                }
                .onSuccess { response ->
                    finishSuccessfulLogin(response.requiresPasswordChange)
                }
        }
    }

    fun changeTemporaryPassword(newPassword: String) {
        val current = _state.value.password
        // Only the length limit reports an error. A blank current password, a new password shorter
        // than 8 characters (for example 7) or a change already in flight silently return.
        if (newPassword.length > 256) {
            _state.update { it.copy(passwordChangeError = "Пароль слишком длинный") }
            return
        }
        if (current.isBlank() || newPassword.length < 8 || _state.value.passwordChangeLoading) return
        viewModelScope.launch {
            _state.update { it.copy(passwordChangeLoading = true, passwordChangeError = null) }
            // The current password is the temporary one still held in state from login.
            runCatching { authRepository.changePassword(current, newPassword) }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(
                            passwordChangeLoading = false,
                            passwordChangeError = loginMessage(throwable),
                        )
                    }
                }
                .onSuccess {
                    // The exit is staged or published before the password is wiped and
                    // requiresPasswordChange is cleared.
                    publishDefaultChatExitForCompletedAccount()
                    savedStateHandle[LOGIN_PASSWORD_KEY] = null
                    _state.update {
                        it.copy(
                            requiresPasswordChange = false,
                            password = "",
                            passwordChangeLoading = false,
                            passwordChangeError = null,
                        )
                    }
                }
        }
    }

    internal fun completeOnboardingWithoutTutorial() {
        val navigationPlan = defaultChatExitPlan()
        launchOnboardingCompletion(
            scope = viewModelScope,
            guard = onboardingCompletionGuard,
            markCompleted = authRepository::markOnboardingCompleted,
            trackCompleted = AnalyticsService::trackOnboardingCompleted,
            onComplete = { onboardingExitResultStore.publish(navigationPlan) },
            errorMessage = ::onboardingCompletionMessage,
            publishLoading = { completing ->
                _state.update { it.copy(onboardingCompletionLoading = completing) }
            },
            publishError = { message ->
                _state.update { it.copy(onboardingCompletionError = message) }
            },
            onStarted = { onboardingExitResultStore.stage(navigationPlan) },
        )
    }

    internal fun acknowledgeAppliedOnboardingExit(plan: OnboardingExitBackStackPlan) {
        onboardingExitResultStore.acknowledgeApplied(plan)
    }

    fun requestPasswordReset() {
        // The email is trimmed for validation and for the request, but the stored email keeps its
        // spacing.
        val email = _state.value.email.trim()
        // The loading check runs before validation, so a request in flight ignores further taps
        // even with an invalid address.
        if (_state.value.forgotPasswordLoading) return
        if (!email.isLikelyEmail()) {
            _state.update {
                it.copy(
                    forgotPasswordError = "Проверь адрес электронной почты",
                )
            }
            return
        }
        // The sent flag is reset when a request starts, so a retry does not keep showing the
        // previous result.
        viewModelScope.launch {
            _state.update {
                it.copy(
                    forgotPasswordLoading = true,
                    forgotPasswordError = null,
                    forgotPasswordSent = false,
                )
            }
            runCatching { authRepository.forgotPassword(email) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            forgotPasswordLoading = false,
                            forgotPasswordSent = true,
                        )
                    }
                }
                .onFailure { throwable ->
                    // Client errors other than 429 are shown the same way as a sent request.
                    if (throwable is HttpException && throwable.code() in 400..499 && throwable.code() != 429) {
                        _state.update {
                            it.copy(
                                forgotPasswordLoading = false,
                                forgotPasswordSent = true,
                            )
                        }
                        return@onFailure
                    }
                    // Reached for network failures, 429, non-4xx HTTP codes such as 5xx, and
                    // non-HTTP errors.
                    _state.update {
                        it.copy(
                            forgotPasswordLoading = false,
                            forgotPasswordError = passwordRecoveryMessage(throwable),
                        )
                    }
                }
        }
    }

    fun resetForgotPasswordState() {
        _state.update {
            it.copy(
                forgotPasswordLoading = false,
                forgotPasswordError = null,
                forgotPasswordSent = false,
            )
        }
    }

    fun resetPassword(token: String, newPassword: String) {
        // A reset already in flight blocks a second one.
        if (_state.value.resetPasswordLoading) return
        // The token is checked before the password, so a blank token reports its own error
        // whatever the password.
        if (token.isBlank()) {
            _state.update {
                it.copy(
                    resetPasswordError = "В ссылке нет токена восстановления",
                )
            }
            return
        }
        // A 7-character password gets the minimum-length message and a 257-character one gets the
        // too-long message; 8 to 256 passes.
        if (newPassword.length !in 8..256) {
            _state.update {
                it.copy(
                    resetPasswordError = if (newPassword.length < 8) {
                        "Пароль должен содержать минимум 8 символов"
                    } else {
                        "Пароль слишком длинный"
                    },
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    resetPasswordLoading = true,
                    resetPasswordError = null,
                    resetPasswordSuccess = false,
                )
            }
            runCatching {
                // The token is limited before it is sent.
                val resetToken = token.limitActivationToken()
                // Because logout runs inside the same runCatching, a logout failure after a
                // successful reset also ends up in onFailure and shows a reset error.
                authRepository.resetPassword(resetToken, newPassword)
                // The session is logged out once the reset succeeds.
                authRepository.logout()
            }
                .onSuccess {
                    // Clears the saved password, so a restore after the reset cannot bring back
                    // the old one.
                    savedStateHandle[LOGIN_PASSWORD_KEY] = null
                    _state.update {
                        it.copy(
                            resetPasswordLoading = false,
                            resetPasswordSuccess = true,
                            password = "",
                        )
                    }
                }.onFailure { throwable ->
                    _state.update {
                        it.copy(
                            resetPasswordLoading = false,
                            resetPasswordError = resetPasswordMessage(throwable),
                        )
                    }
                }
        }
    }

    fun resetPasswordState() {
        _state.update {
            it.copy(
                resetPasswordLoading = false,
                resetPasswordError = null,
                resetPasswordSuccess = false,
            )
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Passes the repository logout, clearAccountScopedState and a failure handler to
            // executeLogoutAction. The handler shows the failure's localized message when it is
            // non-blank and a fallback otherwise.
            executeLogoutAction(
                { authRepository.logout() },
                ::clearAccountScopedState,
            ) { throwable ->
                _state.update {
                    it.copy(
                        loginError = throwable.localizedMessage?.takeIf(String::isNotBlank)
                            ?: "Не удалось безопасно завершить выход",
                    )
                }
            }
        }
    }

    fun handleRejectedSession(sessionEpoch: Long, onHandled: () -> Unit) {
        viewModelScope.launch {
            val consumed = try {
                // consumed becomes false when the call throws, so clearAccountScopedState and
                // onHandled run only when the repository returns true.
                authRepository.handleRejectedSession(sessionEpoch)
            } catch (throwable: CancellationException) {
                // Cancellation propagates instead of being shown as an error.
                throw throwable
            } catch (throwable: Throwable) {
                _state.update {
                    it.copy(
                        loginError = throwable.localizedMessage?.takeIf(String::isNotBlank)
                            ?: "Не удалось очистить завершённую сессию",
                    )
                }
                false
            }
            if (consumed) {
                clearAccountScopedState()
                onHandled()
            }
        }
    }

    private fun clearAccountScopedState() {
        // Resets the guard and clears any staged or published exit, so the next account starts
        // without a pending navigation.
        onboardingCompletionGuard.reset()
        onboardingExitResultStore.clear()
        // Email and password are stored as empty strings rather than null. Restoration reads them
        // with orEmpty, so both give the same result.
        savedStateHandle[LOGIN_EMAIL_KEY] = ""
        savedStateHandle[LOGIN_PASSWORD_KEY] = ""
        savedStateHandle[LOGIN_FOCUS_KEY] = null
        // Clear every field a previous account contributed, not only its identity.
        _state.value = OnboardingState()
    }

    fun markNotificationPermissionRequested() {
        viewModelScope.launch { authRepository.markNotificationPermissionRequested() }
    }

    /**
     * Shared by login and password change. A 401 maps to wrong credentials, an IOException to a
     * connection message, and anything else to the throwable's own message or a fallback.
     * HttpException is not an IOException, so the first two branches never overlap.
     */
    private fun loginMessage(throwable: Throwable): String =
        when {
            throwable is HttpException && throwable.code() == 401 -> "Неверный логин или пароль"
            throwable is IOException -> "Нет связи, попробуй ещё раз"
            else -> throwable.message ?: "Не удалось выполнить запрос"
        }

    /**
     * Only 429 and network failures get specific text. Every other error, including 5xx, gets the
     * generic send-failure message.
     */
    private fun passwordRecoveryMessage(throwable: Throwable): String =
        when {
            throwable is HttpException && throwable.code() == 429 -> "Слишком много попыток. Попробуй позже"
            throwable is IOException -> "Нет связи. Проверь интернет и попробуй ещё раз"
            else -> "Не удалось отправить инструкции. Попробуй позже"
        }

    /**
     * The order decides the message: network errors first, then non-HTTP errors, then 429, and
     * only then the error body. For a 400 whose body contains "expired", the result is the
     * expired-link message; a 400 with no keyword gets the invalid-link message; a 500 with no
     * keyword gets the generic message.
     */
    private fun resetPasswordMessage(throwable: Throwable): String =
        when {
            throwable is IOException -> "Нет связи. Проверь интернет и попробуй ещё раз"
            throwable !is HttpException -> "Не удалось изменить пароль. Попробуй позже"
            throwable.code() == 429 -> "Слишком много попыток. Попробуй позже"
            else -> {
                // Map token failure reasons in the error body to messages; the body itself is not shown.
                val body = runCatching { throwable.response()?.errorBody()?.string().orEmpty() }
                    .getOrDefault("")
                    .lowercase()
                // The keywords are checked in order, so a body containing both "expired" and
                // "invalid" yields the expired-link message.
                when {
                    "expired" in body -> "Срок действия ссылки истёк. Запроси новую"
                    "used" in body -> "Эта ссылка уже была использована. Запроси новую"
                    "invalid" in body || throwable.code() == 400 -> "Ссылка восстановления недействительна"
                    else -> "Не удалось изменить пароль. Попробуй позже"
                }
            }
        }

    /**
     * Only network failures get specific text. Any other throwable, including the
     * IllegalStateException from a failed check, gets the generic message.
     */
    private fun onboardingCompletionMessage(throwable: Throwable): String =
        when {
            throwable is IOException -> "Не удалось подготовить приложение. Проверь соединение и попробуй ещё раз"
            else -> "Не удалось открыть приложение. Попробуй ещё раз"
        }

    private companion object {
        /**
         * These keys name the SavedStateHandle entries read at construction and written by the
         * setters and clearing helpers.
         */
        const val LOGIN_EMAIL_KEY = "login_email"
        const val LOGIN_PASSWORD_KEY = "login_password"
        const val LOGIN_FOCUS_KEY = "login_focus"
    }
}
