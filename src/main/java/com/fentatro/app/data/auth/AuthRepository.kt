package com.fentatro.app.data.auth

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.ChangePasswordRequest
import com.fentatro.app.data.api.ForgotPasswordRequest
import com.fentatro.app.data.api.LoginRequest
import com.fentatro.app.data.api.LoginResponse
import com.fentatro.app.data.api.ResetPasswordRequest
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.profile.ProfileAvatarRepository
import com.fentatro.app.push.PushRegistrationManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Signs the user in and out and owns the session lifecycle around [TokenStore].
 *
 * Tokens are refreshed by [RefreshAuthenticator] on a 401; a rejected refresh invalidates the
 * session and emits an [AuthEvent], which the UI hands back through [handleRejectedSession].
 * Logging out marks the account cleanup as pending first, so an interrupted wipe is finished on
 * the next start.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val tokenStore: TokenStore,
    private val onboardingProgressStore: OnboardingProgressStore,
    private val apiService: Provider<ApiService>,
    private val authEventBus: AuthEventBus,
    private val pushRegistrationManager: Provider<PushRegistrationManager>,
    private val localAccountDataCleaner: Provider<LocalAccountDataCleaner>,
    private val memoryRepositoryProvider: Provider<MemoryRepository>,
    internal val profileAvatarRepositoryProvider: Provider<ProfileAvatarRepository>,
) {
    /**
     * Lives as long as the singleton; SupervisorJob keeps one failed background task from
     * stopping the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val started = AtomicBoolean(false)
    private val cleanupMutex = Mutex()

    /**
     * Set by a login whose temporary password must be replaced; kept in memory only.
     */
    private val passwordChangeRequired = MutableStateFlow(false)

    internal val memoryRepository: MemoryRepository
        get() = memoryRepositoryProvider.get()

    val token: Flow<String?> = tokenStore.accessToken
    val profile: Flow<Pair<String, String>> = tokenStore.profile
    val authEvents: SharedFlow<AuthEvent> = authEventBus.events
    val notificationPermissionRequested: Flow<Boolean> = tokenStore.notificationPermissionRequested
    val onboardingCompleted: Flow<Boolean> = onboardingProgressStore.completed

    /**
     * Null until the stored token and the onboarding flag have been read once. Starts reading at
     * construction, so the first value does not wait for a subscriber.
     */
    val startupState: StateFlow<AuthStartupState?> = combine(
        token,
        onboardingCompleted,
        passwordChangeRequired,
    ) { accessToken, completed, changeRequired ->
        StartupStateCombiner.combine(accessToken, completed)
            .copy(requiresPasswordChange = changeRequired && !accessToken.isNullOrBlank())
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Starts the background work once per process: a pending account cleanup is finished whenever
     * the flag is set, and the avatar of a signed-in account is refreshed after startup.
     */
    fun ensureStarted() {
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            runCatching {
                FilteredBooleanFlow(tokenStore.accountCleanupPending).collect(CleanupCollector(this@AuthRepository))
            }
        }
        scope.launch { AvatarRefreshTask(AVATAR_REFRESH_DELAY_MILLIS, this@AuthRepository)() }
    }

    /**
     * Cancels the background work started here, for an application ended in an emulated process
     * (FentatroApplication.onTerminate).
     */
    internal fun stopBackgroundWork() = scope.cancel()

    /**
     * Signs in with e-mail and password, or with the activation token of an invitation link.
     * A rejected login throws the HttpException unchanged, so callers can tell 401 apart.
     */
    suspend fun login(email: String, password: String, activationToken: String? = null): LoginResponse {
        // Data of an account whose logout was interrupted is wiped before another one signs in.
        completePendingAccountCleanup()
        val normalizedEmail = email.trim()
        val response = apiService.get().login(
            LoginRequest(
                email = normalizedEmail,
                password = password,
                activationToken = activationToken?.takeIf(String::isNotBlank),
            ),
        )
        // Set before the token, so the session never reads as ready while the change is pending.
        passwordChangeRequired.value = response.requiresPasswordChange
        tokenStore.saveTokens(response.accessToken, response.refreshToken)
        tokenStore.saveUser(response.user, normalizedEmail)
        // Only a session ready for the main tabs is announced; the password change and the
        // onboarding steps run first and then leave onboarding themselves.
        if (!response.requiresPasswordChange && onboardingProgressStore.isCompleted()) authEventBus.emitAuthSuccess()
        pushRegistrationManager.get().registerCurrentTokenForActiveSession()
        scope.launch { AvatarRefreshTask(0L, this@AuthRepository)() }
        return response
    }

    suspend fun forgotPassword(email: String) {
        apiService.get().forgotPassword(ForgotPasswordRequest(email.trim()))
    }

    suspend fun resetPassword(token: String, newPassword: String) {
        apiService.get().resetPassword(ResetPasswordRequest(token, newPassword))
    }

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        val session = requireActiveSession()
        apiService.get().changePassword(
            ChangePasswordRequest(currentPassword, newPassword),
            AuthSessionTag(session.epoch),
        )
        passwordChangeRequired.value = false
    }

    /**
     * Deletes the account's data on the server, forgets its onboarding progress and then signs
     * out with the local wipe.
     */
    suspend fun deleteAllData() {
        val session = requireActiveSession()
        apiService.get().deleteAllData(AuthSessionTag(session.epoch))
        onboardingProgressStore.clearCompletionForAccountKeys(tokenStore.currentAccountKeys())
        logout()
    }

    suspend fun saveProfile(name: String, bio: String) {
        tokenStore.saveProfile(name, bio)
    }

    suspend fun isOnboardingCompleted(): Boolean = onboardingProgressStore.isCompleted()

    suspend fun markOnboardingCompleted(): Boolean =
        onboardingProgressStore.markCompleted(tokenStore.currentSession())

    suspend fun markNotificationPermissionRequested() {
        tokenStore.markNotificationPermissionRequested()
    }

    /**
     * Signs out: private files awaiting deletion are flushed while the credentials still work,
     * then the session is dropped and all local account data wiped. A failed wipe throws and stays
     * pending for the next start.
     */
    suspend fun logout() {
        if (!tokenStore.currentSession().accessToken.isNullOrBlank()) {
            try {
                FlushPrivateFilesBestEffortTask(this)()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                // Best effort: the deletes stay queued locally.
            }
        }
        passwordChangeRequired.value = false
        tokenStore.beginAccountCleanup()
        completePendingAccountCleanup()
    }

    /**
     * Handles a session the server rejected (refresh refused or account deactivated). Returns
     * false when a newer signed-in session has replaced it, so the caller keeps its state.
     */
    suspend fun handleRejectedSession(sessionEpoch: Long): Boolean {
        val current = tokenStore.currentSession()
        if (current.epoch != sessionEpoch && !current.accessToken.isNullOrBlank()) return false
        if (!current.accessToken.isNullOrBlank()) tokenStore.invalidateSessionIfMatches(current)
        passwordChangeRequired.value = false
        completePendingAccountCleanup()
        return true
    }

    /**
     * Wipes local account data if a cleanup is pending; the wipe also clears the pending flag.
     */
    internal suspend fun completePendingAccountCleanup() {
        cleanupMutex.withLock {
            if (!tokenStore.isAccountCleanupPending()) return
            localAccountDataCleaner.get().clear().getOrThrow()
        }
    }

    private suspend fun requireActiveSession(): AuthSessionSnapshot = tokenStore.currentSession().also { session ->
        if (session.accessToken.isNullOrBlank()) error("No active account")
    }

    private companion object {
        const val AVATAR_REFRESH_DELAY_MILLIS = 3_000L
    }
}
