/*
 * Backs the settings screen. It exposes persisted preferences and profile data as StateFlows, and
 * it runs account-bound work: city, display name, interests, themes, avatar, mail, Health Connect,
 * brief generation and logout. Most of that work first captures an AuthSessionSnapshot through
 * requireActiveSession, then checks it again with isSessionActive before publishing a result, so
 * results for a different account are dropped. Progress goes through beginAction, finishAction and
 * failAction. These keep one feedback entry per action id under actionFeedbackLock and publish a
 * single visible entry, with stored retry lambdas that retryLastAction can run. Writes to brief
 * settings are serialized by briefSettingsMutationMutex, and the last server DTO is cached in
 * briefSettingsSnapshot.
 */
package com.fentatro.app.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.BriefSettingsDto
import com.fentatro.app.data.auth.AuthRepository
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.brief.BriefEngineService
import com.fentatro.app.data.brief.BriefMessageCodec
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.dailyq.DailyQuestionService
import com.fentatro.app.data.learning.StudyRepository
import com.fentatro.app.data.loops.OpenLoopRepository
import com.fentatro.app.data.mail.MailRepository
import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.prefs.AppearancePreferences
import com.fentatro.app.data.prefs.BaseTheme
import com.fentatro.app.data.prefs.NotificationPreferences
import com.fentatro.app.data.prefs.TextSizeMode
import com.fentatro.app.data.prefs.ThemeMode
import com.fentatro.app.data.profile.ProfileAvatarRepository
import com.fentatro.app.data.profile.ProfileAvatarSessionChangedException
import com.fentatro.app.data.profile.ProfileIdentityRepository
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.data.profile.UserProfile
import com.fentatro.app.data.profile.normalizeProfileDisplayName
import com.fentatro.app.data.weather.WeatherRepository
import com.fentatro.app.domain.health.HealthConnectService
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.MailStatus
import com.fentatro.app.ui.components.ActionFeedback
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.completedAction
import com.fentatro.app.ui.components.failedAction
import com.fentatro.app.ui.components.loadingAction
import com.fentatro.app.ui.executeLogoutAction
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Hilt injects every dependency; members marked internal are visible across the module, including
 * the helper task classes that are handed this view model.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    internal val authRepository: AuthRepository,
    internal val tokenStore: TokenStore,
    private val chatRepository: ChatRepository,
    internal val mailRepository: MailRepository,
    internal val api: ApiService,
    private val briefEngine: BriefEngineService,
    private val appPreferences: AppPreferences,
    private val openLoopRepository: OpenLoopRepository,
    @Suppress("unused")
    private val dailyQuestionService: DailyQuestionService,
    internal val healthConnectService: HealthConnectService,
    internal val profileRepository: ProfileRepository,
    internal val profileIdentityRepository: ProfileIdentityRepository,
    internal val weatherRepository: WeatherRepository,
    internal val profileAvatarRepository: ProfileAvatarRepository,
    private val studyRepository: StudyRepository,
) : ViewModel() {
    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, and collectors see the empty pair until the repository emits.
     */
    val profile: StateFlow<Pair<String, String>> = authRepository.profile
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "" to "")

    /**
     * Collectors read UserProfile.default() until the repository's first emission arrives.
     */
    val localProfile: StateFlow<UserProfile> = profileRepository.observeProfile()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserProfile.default())

    /**
     * Last brief settings DTO accepted from the server. It is written after a successful load and,
     * inside the mutex, after each successful save. savePersonalization reads it as the previous
     * value when the server reply has no themes.
     */
    internal var briefSettingsSnapshot: BriefSettingsDto? = null

    /**
     * Starts as disconnected with no details; disconnectMail writes the same value back after a
     * successful disconnect.
     */
    internal val _mailStatus = MutableStateFlow(MailStatus(false, null, null))
    val mailStatus: StateFlow<MailStatus> = _mailStatus.asStateFlow()
    /**
     * requestBrief ignores new calls while this holds Loading, so only one brief is generated at a
     * time.
     */
    private val _briefRequest = MutableStateFlow<BriefRequestState>(BriefRequestState.Idle)
    val briefRequest: StateFlow<BriefRequestState> = _briefRequest.asStateFlow()
    /**
     * Both Health Connect flags stay false until a refresh or enableHealthConnectAfterDisclosure
     * writes real values.
     */
    internal val _healthConnected = MutableStateFlow(false)
    val healthConnected: StateFlow<Boolean> = _healthConnected.asStateFlow()
    internal val _healthAvailable = MutableStateFlow(false)
    val healthAvailable: StateFlow<Boolean> = _healthAvailable.asStateFlow()
    private val _passwordChange = MutableStateFlow<PasswordChangeState>(PasswordChangeState.Idle)
    val passwordChange: StateFlow<PasswordChangeState> = _passwordChange.asStateFlow()
    private val _deleteDataState = MutableStateFlow<DeleteDataState>(DeleteDataState.Idle)
    val deleteDataState: StateFlow<DeleteDataState> = _deleteDataState.asStateFlow()
    /**
     * The single feedback entry the screen shows, or null when nothing is pending or
     * unacknowledged.
     */
    private val _actionFeedback = MutableStateFlow<ActionFeedback?>(null)
    val actionFeedback: StateFlow<ActionFeedback?> = _actionFeedback.asStateFlow()
    internal val _citySuggestions = MutableStateFlow(CitySuggestionState())
    val citySuggestions: StateFlow<CitySuggestionState> = _citySuggestions.asStateFlow()
    private val _profilePersonalization = MutableStateFlow(ProfilePersonalizationState())
    val profilePersonalization: StateFlow<ProfilePersonalizationState> = _profilePersonalization.asStateFlow()
    private val _profileAvatarUpdate = MutableStateFlow(ProfileAvatarUpdateState())
    val profileAvatarUpdate: StateFlow<ProfileAvatarUpdateState> = _profileAvatarUpdate.asStateFlow()
    /**
     * Themes last confirmed by the server. Optimistic theme edits are reverted to this list when a
     * save fails or no session exists.
     */
    private var confirmedProfileThemes: List<String> = emptyList()
    private var healthRefreshJob: Job? = null
    /**
     * System.nanoTime value of the last passive health refresh, or null if none has run yet;
     * explicit refreshes never update it.
     */
    private var lastPassiveHealthRefreshNanos: Long? = null
    private var mailRefreshJob: Job? = null
    private var lastPassiveMailRefreshNanos: Long? = null
    private var citySaveJob: Job? = null
    private var citySuggestionJob: Job? = null
    /**
     * Incremented on every search and every clear, so each launched search gets a distinct number
     * to pass to searchCitiesCoroutine.
     */
    internal var citySuggestionGeneration: Long = 0L
    private var profileSaveJob: Job? = null
    private var profileThemeSaveJob: Job? = null
    private var profileAvatarUpdateJob: Job? = null
    /**
     * Incremented on each accepted display-name save and passed to the save task together with the
     * name.
     */
    internal var profileNameSaveGeneration: Long = 0L
    /**
     * Guards actionFeedbackById, retryActionById and the publishing of _actionFeedback, so all
     * three change together.
     */
    private val actionFeedbackLock = Any()
    /**
     * A linked map keeps insertion order; putActionFeedbackLocked reinserts entries, so the most
     * recently updated action ends up last.
     */
    private val actionFeedbackById = linkedMapOf<String, ActionFeedback>()
    private val retryActionById = mutableMapOf<String, () -> Unit>()
    /**
     * Serializes savePersonalization and saveProfileThemes, so reading and replacing
     * briefSettingsSnapshot never interleaves between the two.
     */
    private val briefSettingsMutationMutex = Mutex()
    /**
     * Read once when the view model is built.
     */
    val healthPermissions: Set<String> = healthConnectService.permissions
    val appearancePreferences: StateFlow<AppearancePreferences?> = appPreferences.appearancePreferences
    val profileAvatarUri: StateFlow<String?> = appPreferences.profileAvatarUri
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val notificationPreferences: StateFlow<NotificationPreferences> = appPreferences.notificationPreferences
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), NotificationPreferences())

    /**
     * Retries only the action whose feedback is visible now. Its retry lambda and feedback are
     * removed under the lock, and the lambda runs after the lock is released. With no visible
     * feedback or no stored retry, nothing happens.
     */
    fun retryLastAction() {
        val retry = synchronized(actionFeedbackLock) {
            val actionId = _actionFeedback.value?.actionId ?: return@synchronized null
            val retry = retryActionById.remove(actionId) ?: return@synchronized null
            actionFeedbackById.remove(actionId)
            publishActionFeedbackLocked()
            retry
        } ?: return
        retry()
    }

    fun clearActionFeedback() {
        synchronized(actionFeedbackLock) {
            val current = _actionFeedback.value ?: return
            // A Loading entry cannot be dismissed, so an action still in progress stays on screen.
            if (current.kind == ActionStateKind.Loading) return
            actionFeedbackById.remove(current.actionId)
            retryActionById.remove(current.actionId)
            publishActionFeedbackLocked()
        }
    }

    internal fun beginAction(
        actionId: String,
        title: String,
        message: String? = null,
        retry: (() -> Unit)? = null,
    ) {
        synchronized(actionFeedbackLock) {
            // A null retry removes any retry left over from an earlier failure of the same id, so
            // a new attempt never inherits a stale one.
            if (retry == null) retryActionById.remove(actionId) else retryActionById[actionId] = retry
            putActionFeedbackLocked(loadingAction(actionId, title, message))
        }
    }

    internal fun finishAction(actionId: String, title: String, message: String? = null) {
        synchronized(actionFeedbackLock) {
            // A completed action loses its retry, so retryLastAction cannot rerun it.
            retryActionById.remove(actionId)
            putActionFeedbackLocked(completedAction(actionId, title, message))
        }
    }

    internal fun failAction(
        actionId: String,
        error: Throwable,
        title: String,
        retry: (() -> Unit)? = null,
    ) {
        // A null or blank localized message falls back to the generic text; an IOException("") is
        // shown as "Попробуйте ещё раз".
        val message = error.localizedMessage?.ifBlank { null } ?: "Попробуйте ещё раз"
        synchronized(actionFeedbackLock) {
            if (retry == null) retryActionById.remove(actionId) else retryActionById[actionId] = retry
            // The failure is marked retryable exactly when a retry lambda was stored for this id.
            putActionFeedbackLocked(
                failedAction(
                    actionId = actionId,
                    message = message,
                    errorTitle = title,
                    retryable = retry != null,
                ),
            )
        }
    }

    // Re-inserts the entry so it becomes the most recent one for its action id.
    private fun putActionFeedbackLocked(feedback: ActionFeedback) {
        // Assigning an existing key in a LinkedHashMap keeps its old position, so the entry is
        // removed first to move it to the end.
        actionFeedbackById.remove(feedback.actionId)
        actionFeedbackById[feedback.actionId] = feedback
        publishActionFeedbackLocked()
    }

    // Caller must hold actionFeedbackLock.
    private fun publishActionFeedbackLocked() {
        // Recomputed after every change to the map, so the published value always matches the
        // map's current contents.
        _actionFeedback.value = selectVisibleSettingsActionFeedback(actionFeedbackById.values)
    }

    /**
     * This and the preference setters below each launch a one-shot write in viewModelScope and
     * record no action feedback.
     */
    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch {
            appPreferences.setThemeMode(mode)
        }
    }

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
        // While an avatar update job is active, a new call is dropped rather than queued;
        // deleteProfileAvatar shares the same job slot.
        if (profileAvatarUpdateJob?.isActive == true) {
            // Only one avatar update runs at a time.
            return
        }

        profileAvatarUpdateJob = viewModelScope.launch {
            _profileAvatarUpdate.value = ProfileAvatarUpdateState(isLoading = true)
            try {
                // The session read here is handed to the import task together with the source URI.
                val snapshot = tokenStore.currentSession()
                if (snapshot.accessToken.isNullOrBlank()) {
                    // Fail fast if there's no access token.
                    throw ProfileAvatarSessionChangedException()
                }
                // The update itself is not cancelled together with the screen.
                withContext(NonCancellable) {
                    // NonCancellable means cancelling viewModelScope while the import runs does
                    // not stop the import itself.
                    ImportProfileAvatarTask(this@SettingsViewModel, source, snapshot)(this)
                }
                // A plain non-loading state with no error marks success.
                _profileAvatarUpdate.value = ProfileAvatarUpdateState(isLoading = false)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown before the Throwable catch, so it ends the coroutine
                // instead of being shown as an avatar error.
                throw cancelled
            } catch (error: Throwable) {
                _profileAvatarUpdate.value = ProfileAvatarUpdateState(error = error)
            }
        }
    }

    fun clearProfileAvatarUpdateError() {
        // While an update is running, the loading state is kept, so clearing cannot hide the
        // progress of the active job.
        if (_profileAvatarUpdate.value.isLoading) {
            return
        }
        _profileAvatarUpdate.value = ProfileAvatarUpdateState()
    }

    /**
     * Removes the avatar on the server and then the local one, in the same update slot and with the
     * same state as [importProfileAvatar].
     */
    fun deleteProfileAvatar() {
        if (profileAvatarUpdateJob?.isActive == true) return
        profileAvatarUpdateJob = viewModelScope.launch {
            _profileAvatarUpdate.value = ProfileAvatarUpdateState(isLoading = true)
            try {
                // The deletion runs under NonCancellable, just like the import.
                withContext(NonCancellable) { profileAvatarRepository.deleteActiveAccountAvatar() }
                _profileAvatarUpdate.value = ProfileAvatarUpdateState(isLoading = false)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                _profileAvatarUpdate.value = ProfileAvatarUpdateState(error = error)
            }
        }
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

    fun setTaskReminders(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setTaskReminders(enabled)
        }
    }

    fun setCompletedTasks(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setCompletedTasks(enabled)
        }
    }

    fun setReports(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setReports(enabled)
        }
    }

    fun setConnectionErrors(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setConnectionErrors(enabled)
        }
    }

    fun setCity(city: String) {
        val normalizedCity = normalizeProfileCity(city)
        // An empty result is allowed and is saved as a cleared city. A one-character result is
        // dropped silently, with no feedback.
        if (normalizedCity.isNotEmpty() && normalizedCity.length < 2) return

        // Only the newest city save survives, because each call cancels the previous save job
        // before starting its own.
        citySaveJob?.cancel()
        // UNDISPATCHED starts the coroutine at once in the caller's thread and runs it until its
        // first suspension.
        citySaveJob = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            val expectedSession = try {
                requireActiveSession()
            } catch (error: Throwable) {
                failAction(
                    actionId = "profile-city",
                    error = error,
                    title = "Не удалось сохранить город",
                    retry = { setCity(normalizedCity) }
                )
                return@launch
            }
            beginAction(
                actionId = "profile-city",
                title = "Сохраняю город",
                retry = { setCity(normalizedCity) }
            )
            runCatching {
                // The block runs against the expected session. Any result other than true fails
                // the check and reaches onFailure with the account-changed message.
                val saved = tokenStore.withMatchingActiveSession(expectedSession) {
                    setCityCoroutine(expectedSession, normalizedCity)
                }
                check(saved == true) { "Account changed while saving the city" }
            }.onSuccess {
                // Feedback is published only if the same account is still active; otherwise the
                // outcome is dropped silently.
                if (isSessionActive(expectedSession)) {
                    finishAction(
                        actionId = "profile-city",
                        title = "Город сохранён",
                        message = normalizedCity
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Cancellation was rethrown above, so only real failures for the same account get
                // a retryable error.
                if (isSessionActive(expectedSession)) {
                    failAction(
                        actionId = "profile-city",
                        error = error,
                        title = "Не удалось сохранить город",
                        retry = { setCity(normalizedCity) }
                    )
                }
            }
        }
    }

    fun loadProfilePersonalization(forceRefresh: Boolean = false) {
        val currentState = _profilePersonalization.value
        // Precedence makes this isLoading || (isLoaded && !forceRefresh). With loaded data and
        // forceRefresh false it returns; while loading it returns even with forceRefresh true.
        if (currentState.isLoading || currentState.isLoaded && !forceRefresh) return
        viewModelScope.launch {
            // Without a session the stored state keeps its data but gets requireActiveSession's
            // "No active account" message.
            val snapshot = try {
                requireActiveSession()
            } catch (throwable: Throwable) {
                _profilePersonalization.value = currentState.copy(
                    isLoading = false,
                    errorMessage = throwable.message
                )
                return@launch
            }
            // Every copy here is based on currentState, which was captured before the launch, not
            // on the live value.
            _profilePersonalization.value = currentState.copy(isLoading = true, errorMessage = null)
            // BriefSettingsLoader is passed as the block that withContext runs on the IO
            // dispatcher; runCatching turns a thrown error into a failed result.
            val result = runCatching { withContext(Dispatchers.IO, BriefSettingsLoader(this@SettingsViewModel, snapshot)) }
            val brief = result.getOrNull()
            if (brief != null) {
                // Loaded settings are applied only for the account that requested them. If the
                // account changed, the state is reset to empty so the new account never sees them.
                if (isSessionActive(snapshot)) {
                    briefSettingsSnapshot = brief
                    confirmedProfileThemes = normalizeProfileThemes(brief.themes)
                    _profilePersonalization.value = ProfilePersonalizationState(
                        profession = normalizeProfileProfession(brief.profession),
                        themes = confirmedProfileThemes,
                        isLoaded = true
                    )
                } else {
                    _profilePersonalization.value = ProfilePersonalizationState()
                }
                return@launch
            }
            // A null result without an exception leaves the method here with no further state
            // change.
            val throwable = result.exceptionOrNull() ?: return@launch
            if (isSessionActive(snapshot)) {
                _profilePersonalization.value = currentState.copy(
                    isLoading = false,
                    isLoaded = false,
                    errorMessage = throwable.localizedMessage?.takeIf
                    { it.isNotBlank() } ?: "Не удалось загрузить профессию"
                )
            } else {
                _profilePersonalization.value = ProfilePersonalizationState()
            }
        }
    }

    fun searchCities(query: String) {
        // The generation is bumped and the running search cancelled before the length check, so
        // even a too-short query supersedes an earlier search.
        val generation = ++citySuggestionGeneration
        citySuggestionJob?.cancel()
        // Queries are trimmed and capped at 64 characters. For example, " a " becomes "a", which
        // is under two characters and only records the query.
        val q = query.trim().take(64)
        if (q.length < 2) {
            _citySuggestions.value = CitySuggestionState(query = q)
            return
        }
        citySuggestionJob = viewModelScope.launch {
            searchCitiesCoroutine(generation, q)
        }
    }

    fun clearCitySuggestions() {
        // Clearing also bumps the generation, so the number passed to any earlier search no longer
        // matches the current one.
        citySuggestionGeneration++
        citySuggestionJob?.cancel()
        _citySuggestions.value = CitySuggestionState()
    }

    fun saveDisplayName(name: String) {
        val displayName = normalizeProfileDisplayName(name)
        // A name that is blank after normalization is ignored, and the generation is not bumped.
        if (displayName.isBlank()) return
        val generation = ++profileNameSaveGeneration
        // Each call gets its own coroutine, which is never stored or cancelled. Earlier saves keep
        // running under NonCancellable and are told apart only by their generation number.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            withContext(NonCancellable) {
                SaveDisplayNameCoroutine(this@SettingsViewModel, displayName, generation).save()
            }
        }
    }

    fun savePersonalization(interests: Set<String>, profession: String) {
        // Only known interest keys are kept. For example, {"unknown", k}, where k is in
        // ProfileInterestKeys, becomes [k].
        val normalizedInterests = interests.filter { it in ProfileInterestKeys }.distinct()
        val normalizedProfession = normalizeProfileProfession(profession)
        // Cancelling the previous job during its 220 ms delay debounces rapid edits, so only the
        // last call within that window reaches the server.
        profileSaveJob?.cancel()
        profileSaveJob = viewModelScope.launch {
            delay(220)
            // The session is checked after the debounce, so it reflects the account at send time,
            // not at tap time.
            val snapshot = runCatching { requireActiveSession() }.getOrElse { error ->
                failAction("profile-save", error, "Не удалось сохранить профиль") {
                    savePersonalization(normalizedInterests.toSet(), normalizedProfession)
                }
                return@launch
            }
            // The retry lambda rebuilds the call from the already normalized values, so a retry
            // sends exactly what failed.
            beginAction(actionId = "profile-save", title = "Сохраняю профиль", message = "Обновляю контекст для Ермолая") {
                savePersonalization(normalizedInterests.toSet(), normalizedProfession)
            }
            runCatching {
                // previousDto is read inside the mutex, so it reflects the latest completed save
                // from either save path.
                briefSettingsMutationMutex.withLock {
                    withContext(Dispatchers.IO) {
                        val previousDto = briefSettingsSnapshot
                        val dto = SavePersonalizationCoroutine(
                            model = this@SettingsViewModel,
                            expectedSession = snapshot,
                            normalizedProfession = normalizedProfession,
                            normalizedInterests = normalizedInterests,
                        ).save()
                        // If the server reply has no themes, the cached themes are used instead.
                        // With dto.themes null and previous.themes ["a"], the result carries
                        // ["a"]; with no previous DTO, previous is dto itself, so
                        // confirmedProfileThemes is used.
                        applyCachedProfileThemes(
                            dto = dto,
                            fallbackThemes = confirmedProfileThemes,
                            previous = previousDto ?: dto
                        )
                    }.also { briefSettingsSnapshot = it }
                }
            }.onSuccess { dto ->
                if (isSessionActive(snapshot)) {
                    confirmedProfileThemes = normalizeProfileThemes(dto.themes)
                    _profilePersonalization.value =
                        ProfilePersonalizationState(
                            profession = normalizeProfileProfession(dto.profession),
                            themes = confirmedProfileThemes,
                            isLoaded = true
                        )
                    // A successful profile save also clears city suggestions, which bumps their
                    // generation and cancels any running search.
                    clearCitySuggestions()
                    finishAction("profile-save", "Профиль сохранён", "Ермолай будет учитывать эти данные в ответах")
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (isSessionActive(snapshot)) {
                    failAction("profile-save", error, "Не удалось сохранить профиль") { savePersonalization(normalizedInterests.toSet(), normalizedProfession) }
                }
            }
        }
    }

    fun addProfileTheme(value: String) {
        // Whitespace is collapsed and the theme capped at 48 characters; "  deep   work " becomes
        // "deep work".
        val theme = value.trim().replace(Regex("\\s+"), " ").take(48)
        if (theme.isBlank()) return
        saveProfileThemes(_profilePersonalization.value.themes + theme)
    }

    fun removeProfileTheme(value: String) {
        // List minus an element removes only its first occurrence; a value not in the list leaves
        // it unchanged, and normalization then returns early.
        saveProfileThemes(_profilePersonalization.value.themes - value)
    }

    private fun saveProfileThemes(values: List<String>) {
        val normalized = normalizeProfileThemes(values)
        val current = _profilePersonalization.value
        // If normalization yields the themes already shown, no save is started.
        if (normalized == current.themes) {
            return
        }
        // Show the new themes right away; the server result confirms or reverts them.
        _profilePersonalization.value = current.copy(themes = normalized)
        // Each theme edit cancels the pending save, so only the latest full list is sent.
        profileThemeSaveJob?.cancel()
        profileThemeSaveJob = viewModelScope.launch {
            val snapshot = runCatching { requireActiveSession() }.getOrElse { error ->
                _profilePersonalization.value = _profilePersonalization.value.copy(themes = confirmedProfileThemes)
                failAction(
                    "profile-themes",
                    error,
                    "Не удалось сохранить темы",
                ) { saveProfileThemes(normalized) }
                return@launch
            }
            // Debounce quick successive edits before hitting the server.
            delay(180L)
            beginAction(
                "profile-themes",
                "Сохраняю темы",
                retry = { saveProfileThemes(normalized) },
            )
            runCatching {
                briefSettingsMutationMutex.withLock {
                    withContext(Dispatchers.IO) {
                        // The returned DTO replaces briefSettingsSnapshot while the mutex is still
                        // held.
                        saveProfileThemesCoroutine(snapshot, normalized)
                    }.also { briefSettingsSnapshot = it }
                }
            }
                .onSuccess { dto ->
                    if (isSessionActive(snapshot)) {
                        // If the server reply has no themes, the list that was sent counts as
                        // confirmed.
                        confirmedProfileThemes = normalizeProfileThemes(dto.themes ?: normalized)
                        _profilePersonalization.value = ProfilePersonalizationState(
                            profession = normalizeProfileProfession(dto.profession),
                            themes = confirmedProfileThemes,
                            isLoaded = true,
                        )
                        finishAction(
                            "profile-themes",
                            "Темы сохранены",
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) {
                        throw error
                    }
                    if (isSessionActive(snapshot)) {
                        // The revert uses the live state, not the state captured earlier, so a
                        // profession change made meanwhile is kept.
                        _profilePersonalization.value = _profilePersonalization.value.copy(themes = confirmedProfileThemes)
                        failAction(
                            "profile-themes",
                            error,
                            "Не удалось сохранить темы",
                        ) { saveProfileThemes(normalized) }
                    }
                }
        }
    }

    fun clearLocal() {
        viewModelScope.launch {
            beginAction(
                "clear-local",
                "Очищаю локальные данные",
                retry = ::clearLocal,
            )
            // Chat is cleared before study data. If the chat clear throws, the study clear is
            // skipped and the failure offers the same full retry.
            runCatching {
                chatRepository.clearLocal()
                studyRepository.clearLocal()
            }
                .onSuccess {
                    finishAction(
                        "clear-local",
                        "Локальные данные очищены",
                    )
                }
                .onFailure {
                    failAction(
                        "clear-local",
                        it,
                        "Не удалось очистить данные",
                        retry = ::clearLocal,
                    )
                }
        }
    }

    fun refreshMail(showFeedback: Boolean = false) {
        // Only one mail refresh runs at a time. A call made while one is active is dropped, even
        // an explicit one.
        if (mailRefreshJob?.isActive == true) return
        val nowNanos = System.nanoTime()
        // Passive refreshes are skipped while the previous one is still fresh.
        if (!showFeedback && isPassiveRefreshFresh(lastPassiveMailRefreshNanos, nowNanos)) return
        // The timestamp is recorded before launching, so a passive refresh that later fails still
        // counts toward the freshness window. Explicit refreshes neither check nor update it.
        if (!showFeedback) lastPassiveMailRefreshNanos = nowNanos
        mailRefreshJob = viewModelScope.launch {
            RefreshMailCoroutine(showFeedback, this@SettingsViewModel).refresh()
        }
    }

    fun refreshHealthConnect(showFeedback: Boolean = false) {
        // Same single-flight and passive-throttle rules as refreshMail, tracked with separate
        // fields.
        if (healthRefreshJob?.isActive == true) return
        val nowNanos = System.nanoTime()
        // Passive refreshes are skipped while the previous one is still fresh.
        if (!showFeedback && isPassiveRefreshFresh(lastPassiveHealthRefreshNanos, nowNanos)) return
        if (!showFeedback) lastPassiveHealthRefreshNanos = nowNanos
        healthRefreshJob = viewModelScope.launch {
            RefreshHealthConnectTask(showFeedback, this@SettingsViewModel)(this)
        }
    }

    fun enableHealthConnectAfterDisclosure() {
        viewModelScope.launch {
            beginAction(
                actionId = "health-connect",
                title = "Подключаю Health Connect",
                retry = null,
            )
            runCatching {
                // The disclosure is accepted first; only after that are availability and
                // permissions read.
                healthConnectService.acceptDisclosureV1AndEnableSync()
                val available = healthConnectService.isAvailable()
                val connected = withContext(Dispatchers.IO) { healthConnectService.hasAllPermissions() }
                available to connected
            }.onSuccess { (available, connected) ->
                _healthAvailable.value = available
                _healthConnected.value = connected
                // Missing permissions count as a failure. A synthesized IllegalStateException
                // supplies the message, and with no retry the failure is not retryable.
                if (connected) {
                    finishAction(
                        actionId = "health-connect",
                        title = "Health Connect подключён",
                    )
                } else {
                    failAction(
                        actionId = "health-connect",
                        title = "Не удалось подключить Health Connect",
                        error = IllegalStateException("Не все разрешения выданы"),
                        retry = null,
                    )
                }
            }.onFailure {
                failAction(
                    actionId = "health-connect",
                    title = "Не удалось подключить Health Connect",
                    error = it,
                    retry = null,
                )
            }
        }
    }

    fun disconnectHealthConnect() {
        viewModelScope.launch {
            beginAction(
                actionId = "health-disconnect",
                title = "Отключаю Health Connect",
                retry = ::disconnectHealthConnect,
            )
            runCatching {
                // The connected flag is cleared only after disconnect succeeds; the availability
                // flag is never touched here.
                withContext(Dispatchers.IO) { healthConnectService.disconnect() }
            }.onSuccess {
                _healthConnected.value = false
                finishAction(
                    actionId = "health-disconnect",
                    title = "Health Connect отключён",
                )
            }.onFailure {
                failAction(
                    actionId = "health-disconnect",
                    title = "Не удалось отключить Health Connect",
                    error = it,
                    retry = ::disconnectHealthConnect,
                )
            }
        }
    }

    fun connectGmail() {
        viewModelScope.launch {
            beginAction(
                actionId = "mail-connect-gmail",
                title = "Открываю подключение Gmail",
                retry = ::connectGmail,
            )
            runCatching {
                // Success means the Gmail connect flow was opened, not that mail is connected. The
                // finish message asks the user to continue in the browser.
                withContext(Dispatchers.IO) { mailRepository.connectGmail() }
            }.onSuccess {
                finishAction(
                    actionId = "mail-connect-gmail",
                    title = "Продолжите подключение в браузере",
                    message = "После возврата Ермолай проверит статус автоматически",
                )
            }.onFailure {
                failAction(
                    actionId = "mail-connect-gmail",
                    title = "Не удалось открыть Gmail",
                    error = it,
                    retry = ::connectGmail,
                )
            }
        }
    }

    fun connectYandex() {
        viewModelScope.launch {
            beginAction(
                actionId = "mail-connect-yandex",
                title = "Открываю подключение Яндекс Почты",
                retry = ::connectYandex
            )
            runCatching {
                withContext(Dispatchers.IO) {
                    // Same pattern as connectGmail, with separate action ids and texts.
                    mailRepository.connectYandex()
                }
            }.onSuccess {
                finishAction(
                    actionId = "mail-connect-yandex",
                    title = "Продолжите подключение в браузере",
                    message = "После возврата Ермолай проверит статус автоматически"
                )
            }.onFailure { throwable ->
                failAction(
                    actionId = "mail-connect-yandex",
                    error = throwable,
                    title = "Не удалось открыть Яндекс Почту",
                    retry = ::connectYandex
                )
            }
        }
    }

    fun disconnectMail() {
        viewModelScope.launch {
            beginAction(
                actionId = "mail-disconnect",
                title = "Отключаю почту",
                retry = ::disconnectMail
            )
            runCatching {
                withContext(Dispatchers.IO) {
                    mailRepository.disconnect()
                }
            }.onSuccess {
                // Mail status is reset locally only on success; a failed disconnect leaves the
                // previous status visible.
                _mailStatus.value = MailStatus(false, null, null)
                finishAction(
                    actionId = "mail-disconnect",
                    title = "Почта отключена"
                )
            }.onFailure { throwable ->
                failAction(
                    actionId = "mail-disconnect",
                    error = throwable,
                    title = "Не удалось отключить почту",
                    retry = ::disconnectMail
                )
            }
        }
    }

    fun deleteAllData(onDone: () -> Unit) {
        // A call made while deletion is loading is dropped.
        if (_deleteDataState.value is DeleteDataState.Loading) return

        viewModelScope.launch {
            _deleteDataState.value = DeleteDataState.Loading
            runCatching {
                withContext(Dispatchers.IO) {
                    authRepository.deleteAllData()
                }
            }.onSuccess {
                // The Done state stays until resetDeleteDataState is called.
                _deleteDataState.value = DeleteDataState.Done
                // The callback runs only when the deletion succeeded.
                onDone()
            }.onFailure { throwable ->
                _deleteDataState.value = DeleteDataState.Error(
                    message = throwable.message ?: "Не удалось удалить данные"
                )
            }
        }
    }

    fun resetDeleteDataState() {
        _deleteDataState.value = DeleteDataState.Idle
    }

    fun changePassword(currentPassword: String, newPassword: String, onDone: () -> Unit) {
        if (_passwordChange.value is PasswordChangeState.Loading) return
        viewModelScope.launch {
            _passwordChange.value = PasswordChangeState.Loading
            runCatching {
                withContext(Dispatchers.IO) {
                    authRepository.changePassword(currentPassword, newPassword)
                }
            }.onSuccess {
                // Success returns the state to Idle instead of a separate done state, so the
                // onDone callback is the only success signal.
                _passwordChange.value = PasswordChangeState.Idle
                onDone()
            }.onFailure { throwable ->
                _passwordChange.value = PasswordChangeState.Error(
                    message = throwable.passwordMessage()
                )
            }
        }
    }

    fun resetPasswordChange() {
        _passwordChange.value = PasswordChangeState.Idle
    }

    /** Генерирует brief: пока предыдущий запрос в работе, вызов пропускается; иначе
     *  последовательно — переоткрытие истёкших отложенных петель → открытые петли →
     *  дневной вопрос → генерация → assistant-сообщение. Результат — в новой сессии чата. */
    fun requestBrief(briefType: String, onReady: (chatId: String) -> Unit) {
        if (_briefRequest.value is BriefRequestState.Loading) return
        viewModelScope.launch {
            // Without an active account, the flow moves straight to Error and no brief work
            // starts.
            val sessionSnapshot = runCatching { requireActiveSession() }.getOrElse {
                _briefRequest.value = BriefRequestState.Error(
                    it.message ?: "Не удалось определить активный аккаунт",
                )
                return@launch
            }
            _briefRequest.value = BriefRequestState.Loading(briefType)
            // Any exception in gathering, reopening loops, listing them or picking the daily
            // question, aborts the brief. Cancellation is rethrown instead of being shown as an
            // error.
            val gathered = runCatching {
                openLoopRepository.reopenExpiredSnoozed()
                val openLoops = openLoopRepository.listForBrief()
                val dailyQuestion = dailyQuestionService.selectFor(briefType)
                openLoops to dailyQuestion
            }
            val (openLoops, dailyQuestion) = gathered.getOrElse {
                if (it is CancellationException) throw it
                val sessionStillActive = isSessionActive(sessionSnapshot)
                if (sessionStillActive) {
                    _briefRequest.value = BriefRequestState.Error(
                        it.message ?: "Не удалось подготовить brief",
                    )
                } else {
                    _briefRequest.value = BriefRequestState.Idle
                }
                return@launch
            }
            // The session snapshot goes to the engine along with the loops and the question.
            val result = briefEngine.generate(briefType, openLoops, dailyQuestion, sessionSnapshot)
            result
                .onSuccess { brief ->
                    // Карточки brief кодируем в содержимое сообщения; без карточек — обычный текст.
                    val chatId = "brief-$briefType-${UUID.randomUUID()}"
                    // Any type other than "evening" gets the morning title.
                    val title = if (briefType == "evening") "Вечерний отчёт" else "Утренний отчёт"
                    val now = System.currentTimeMillis()
                    // Content falls back to brief.text when there is no response, when the
                    // response has no cards, or when encoding returns null.
                    val cardContent = brief.response
                        ?.takeIf { BriefMessageCodec.hasCards(it) }
                        ?.let { BriefMessageCodec.encode(it) ?: brief.text }
                        ?: brief.text
                    // The session row is saved before its message. A false result from either save
                    // ends quietly with Idle instead of an error.
                    val sessionSaved = chatRepository.saveSession(
                        id = chatId,
                        title = title,
                        preview = brief.text,
                        expectedSession = sessionSnapshot,
                    )
                    if (!sessionSaved) {
                        _briefRequest.value = BriefRequestState.Idle
                        return@onSuccess
                    }
                    val saved = chatRepository.saveMessage(
                        ChatMessage(
                            id = UUID.randomUUID().toString(),
                            sessionId = chatId,
                            role = ChatMessage.Role.Assistant,
                            content = cardContent,
                            createdAt = now,
                        ),
                        expectedSession = sessionSnapshot,
                    )
                    if (!saved) {
                        _briefRequest.value = BriefRequestState.Idle
                        return@onSuccess
                    }
                    // onReady runs only if the same account is still active, so navigation never
                    // opens a chat saved for another account.
                    if (isSessionActive(sessionSnapshot)) {
                        _briefRequest.value = BriefRequestState.Done(chatId)
                        onReady(chatId)
                    } else {
                        _briefRequest.value = BriefRequestState.Idle
                    }
                }
                .onFailure {
                    // A failure for an account that has since changed resets to Idle instead of
                    // showing an error.
                    val sessionStillActive = isSessionActive(sessionSnapshot)
                    if (sessionStillActive) {
                        _briefRequest.value = BriefRequestState.Error(
                            it.message ?: "Не удалось сгенерировать brief",
                        )
                    } else {
                        _briefRequest.value = BriefRequestState.Idle
                    }
                }
        }
    }

    fun resetBriefState() { _briefRequest.value = BriefRequestState.Idle }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // The retry closes over the same onDone, so a retried logout still runs the caller's
            // callback.
            beginAction("logout", "Завершаю сеанс", retry = { logout(onDone) })
            // LogoutTask performs the logout. onDone is called only from the success branch, after
            // the completed feedback is published.
            executeLogoutAction(
                logout = LogoutTask(this@SettingsViewModel),
                onSuccess = {
                    finishAction("logout", "Сеанс завершён")
                    onDone()
                },
                onFailure = { error ->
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
        // A 401 means the current password was rejected; an IOException means no connection. Any
        // other error, such as an HttpException 500, shows its own message or the fallback.
        this is HttpException && code() == 401 -> "Текущий пароль неверный"
        this is IOException -> "Нет связи, попробуй ещё раз"
        else -> message ?: "Не удалось сменить пароль"
    }

    /**
     * Throws IllegalStateException("No active account") when the access token is null or blank;
     * callers turn this into feedback or error state.
     */
    private suspend fun requireActiveSession(): AuthSessionSnapshot {
        val session = tokenStore.currentSession()
        check(!session.accessToken.isNullOrBlank()) { "No active account" }
        return session
    }

    // True only when the stored session still matches the expected one.
    private suspend fun isSessionActive(expectedSession: AuthSessionSnapshot): Boolean =
        tokenStore.withMatchingActiveSession(expectedSession, { true }) == true

    // Keeps the themes already known when the saved settings come back without any.
    private fun applyCachedProfileThemes(
        dto: BriefSettingsDto,
        fallbackThemes: List<String>,
        previous: BriefSettingsDto,
    ): BriefSettingsDto = if (dto.themes != null) dto else dto.copy(themes = previous.themes ?: fallbackThemes)
}

/** Progress of the password change; Error carries the text to show. */
sealed interface PasswordChangeState {
    /**
     * Idle is both the starting state and the state after a successful change, since success is
     * reported through the changePassword callback.
     */
    data object Idle : PasswordChangeState
    data object Loading : PasswordChangeState
    /**
     * Holds the text produced by passwordMessage.
     */
    data class Error(val message: String) : PasswordChangeState
}
