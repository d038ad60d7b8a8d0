package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.BriefSettingsDto
import com.fentatro.app.data.auth.AuthRepository
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.brief.BriefEngineService
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.dailyq.DailyQuestionService
import com.fentatro.app.data.learning.StudyRepository
import com.fentatro.app.data.loops.OpenLoopRepository
import com.fentatro.app.data.mail.MailRepository
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.prefs.AppearancePreferences
import com.fentatro.app.data.prefs.NotificationPreferences
import com.fentatro.app.data.prefs.ThemeMode
import com.fentatro.app.data.profile.ProfileAvatarRepository
import com.fentatro.app.data.profile.ProfileIdentityRepository
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.data.profile.UserProfile
import com.fentatro.app.data.weather.WeatherRepository
import com.fentatro.app.domain.health.HealthConnectService
import com.fentatro.app.domain.models.MailStatus
import com.fentatro.app.ui.components.ActionFeedback
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.completedAction
import com.fentatro.app.ui.components.failedAction
import com.fentatro.app.ui.components.loadingAction
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class SettingsViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val tokenStore: TokenStore,
    private val chatRepository: ChatRepository,
    private val mailRepository: MailRepository,
    private val api: ApiService,
    private val briefEngine: BriefEngineService,
    private val appPreferences: AppPreferences,
    private val openLoopRepository: OpenLoopRepository,
    @Suppress("unused")
    private val dailyQuestionService: DailyQuestionService,
    private val healthConnectService: HealthConnectService,
    private val profileRepository: ProfileRepository,
    private val profileIdentityRepository: ProfileIdentityRepository,
    private val weatherRepository: WeatherRepository,
    private val profileAvatarRepository: ProfileAvatarRepository,
    private val studyRepository: StudyRepository,
) : ViewModel() {
    /**
     * Upstream collection stays active for 5 seconds after the last subscriber leaves, so a
     * configuration change does not restart it. "" to "" is shown until the first emission.
     */
    val profile: StateFlow<Pair<String, String>> = authRepository.profile
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "" to "")

    /**
     * UserProfile.default() is exposed until the repository emits.
     */
    val localProfile: StateFlow<UserProfile> = profileRepository.observeProfile()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserProfile.default())

    private var briefSettingsSnapshot: BriefSettingsDto? = null

    private val _mailStatus = MutableStateFlow(MailStatus(false, null, null))
    val mailStatus: StateFlow<MailStatus> = _mailStatus.asStateFlow()
    private val _briefRequest = MutableStateFlow<BriefRequestState>(BriefRequestState.Idle)
    val briefRequest: StateFlow<BriefRequestState> = _briefRequest.asStateFlow()
    private val _healthConnected = MutableStateFlow(false)
    val healthConnected: StateFlow<Boolean> = _healthConnected.asStateFlow()
    private val _healthAvailable = MutableStateFlow(false)
    val healthAvailable: StateFlow<Boolean> = _healthAvailable.asStateFlow()
    private val _passwordChange = MutableStateFlow<PasswordChangeState>(PasswordChangeState.Idle)
    val passwordChange: StateFlow<PasswordChangeState> = _passwordChange.asStateFlow()
    private val _deleteDataState = MutableStateFlow<DeleteDataState>(DeleteDataState.Idle)
    val deleteDataState: StateFlow<DeleteDataState> = _deleteDataState.asStateFlow()
    private val _actionFeedback = MutableStateFlow<ActionFeedback?>(null)
    val actionFeedback: StateFlow<ActionFeedback?> = _actionFeedback.asStateFlow()
    private val _citySuggestions = MutableStateFlow(CitySuggestionState())
    val citySuggestions: StateFlow<CitySuggestionState> = _citySuggestions.asStateFlow()
    private val _profilePersonalization = MutableStateFlow(ProfilePersonalizationState())
    val profilePersonalization: StateFlow<ProfilePersonalizationState> = _profilePersonalization.asStateFlow()
    private val _profileAvatarUpdate = MutableStateFlow(ProfileAvatarUpdateState())
    val profileAvatarUpdate: StateFlow<ProfileAvatarUpdateState> = _profileAvatarUpdate.asStateFlow()
    private var confirmedProfileThemes: List<String> = emptyList()
    private var healthRefreshJob: Job? = null
    private var lastPassiveHealthRefreshNanos: Long? = null
    private var mailRefreshJob: Job? = null
    private var lastPassiveMailRefreshNanos: Long? = null
    private var citySaveJob: Job? = null
    private var citySuggestionJob: Job? = null
    private var citySuggestionGeneration: Long = 0L
    private var profileSaveJob: Job? = null
    private var profileThemeSaveJob: Job? = null
    private var profileAvatarUpdateJob: Job? = null
    private var profileNameSaveGeneration: Long = 0L
    /**
     * This lock guards both maps and the published feedback together, so the visible entry and its
     * retry never disagree.
     */
    private val actionFeedbackLock = Any()
    /**
     * Insertion order records recency, because putActionFeedbackLocked always moves an updated
     * entry to the end.
     */
    private val actionFeedbackById = linkedMapOf<String, ActionFeedback>()
    private val retryActionById = mutableMapOf<String, () -> Unit>()
    private val briefSettingsMutationMutex = Mutex()
    val healthPermissions: Set<String> = healthConnectService.permissions
    val appearancePreferences: StateFlow<AppearancePreferences> = appPreferences.appearancePreferences
    val profileAvatarUri: StateFlow<String?> = appPreferences.profileAvatarUri
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val notificationPreferences: StateFlow<NotificationPreferences> = appPreferences.notificationPreferences
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), NotificationPreferences())

    /**
     * Only the action whose feedback is visible can be retried. Its retry is removed under the
     * lock and run after the lock is released, so the retry's own beginAction publishes fresh
     * state. With no stored retry, nothing changes.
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
            // Feedback that is still loading cannot be dismissed. Only completed or failed entries
            // are cleared, and the next remaining entry becomes visible.
            if (current.kind == ActionStateKind.Loading) return
            actionFeedbackById.remove(current.actionId)
            retryActionById.remove(current.actionId)
            publishActionFeedbackLocked()
        }
    }

    private fun beginAction(
        actionId: String,
        title: String,
        message: String? = null,
        retry: (() -> Unit)? = null,
    ) {
        synchronized(actionFeedbackLock) {
            // A null retry drops any retry left over from an earlier failure of the same action,
            // so a stale closure cannot be rerun.
            if (retry == null) retryActionById.remove(actionId) else retryActionById[actionId] = retry
            putActionFeedbackLocked(loadingAction(actionId, title, message))
        }
    }

    private fun finishAction(actionId: String, title: String, message: String? = null) {
        synchronized(actionFeedbackLock) {
            // A completed action cannot be retried, so its stored retry is discarded.
            retryActionById.remove(actionId)
            putActionFeedbackLocked(completedAction(actionId, title, message))
        }
    }

    private fun failAction(
        actionId: String,
        error: Throwable,
        title: String,
        retry: (() -> Unit)? = null,
    ) {
        // A missing or blank error message falls back to a fixed text, so a failure never shows an
        // empty message.
        val message = error.localizedMessage?.ifBlank { null } ?: "Попробуйте ещё раз"
        synchronized(actionFeedbackLock) {
            // The stored retry and the retryable flag are set from the same argument, so the UI
            // offers retry only when retryLastAction can act on it.
            if (retry == null) retryActionById.remove(actionId) else retryActionById[actionId] = retry
            putActionFeedbackLocked(
                failedAction(
                    actionId = actionId,
                    message = message,
                    title = title,
                    retryable = retry != null,
                ),
            )
        }
    }

    // Re-inserts the entry so it becomes the most recent one for its action id.
    private fun putActionFeedbackLocked(feedback: ActionFeedback) {
        // Putting an existing key into a LinkedHashMap keeps its old position, so without this
        // removal an updated entry would not move to the end.
        actionFeedbackById.remove(feedback.actionId)
        actionFeedbackById[feedback.actionId] = feedback
        publishActionFeedbackLocked()
    }

    // Caller must hold actionFeedbackLock.
    private fun publishActionFeedbackLocked() {
        _actionFeedback.value = selectVisibleSettingsActionFeedback(actionFeedbackById.values)
    }

    fun setThemeMode(mode: ThemeMode) {
        // The write is not awaited, and it is cancelled if the ViewModel is cleared first.
        viewModelScope.launch {
            appPreferences.setThemeMode(mode)
        }
    }
}
