package com.fentatro.app.ui.fentatro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.agent.AgentRepository
import com.fentatro.app.data.auth.AccountScopedCompletion
import com.fentatro.app.data.auth.OnboardingProgressStore
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.data.currency.CurrencyRepository
import com.fentatro.app.data.news.NewsArticleRepository
import com.fentatro.app.data.news.NewsRepository
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.data.weather.WeatherRepository
import com.fentatro.app.domain.health.HealthConnectService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

@HiltViewModel
class FentatroViewModel @Inject constructor(
    private val repository: AgentRepository,
    private val appPreferences: AppPreferences,
    private val profileRepository: ProfileRepository,
    private val weatherRepository: WeatherRepository,
    private val currencyRepository: CurrencyRepository,
    private val newsRepository: NewsRepository,
    private val newsArticleRepository: NewsArticleRepository,
    private val tokenStore: TokenStore,
    private val onboardingProgressStore: OnboardingProgressStore,
    private val calendarRepository: CalendarRepository,
    private val healthConnectService: HealthConnectService,
) : ViewModel() {

    private companion object {
        /**
         * 15_000_000_000 ns = 15 seconds.
         */
        const val AUTOMATIC_REFRESH_MAX_AGE_NANOS = 15_000_000_000L
        /**
         * 900_000 ms = 15 minutes.
         */
        const val NEWS_REFRESH_MAX_AGE_MILLIS = 900_000L
    }

    /**
     * The generation is incremented in collectors and read from other launched coroutines.
     */
    @Volatile
    private var accountGeneration: Long = 0
    private var activeNewsRequestKey: Pair<String, List<String>>? = null

    @Volatile
    private var automaticRefreshActive: Boolean = false
    private var lastAutomaticRefreshNanos: Long? = null
    private var newsArticleJob: Job? = null
    private var newsInterestSaveGeneration: Long = 0
    private var newsRefreshGeneration: Long = 0
    private var newsRefreshJob: Job? = null

    private val internalState = MutableStateFlow(FentatroUiState())
    val state: StateFlow<FentatroUiState> = internalState.asStateFlow()
    /**
     * Up to 8 events can be buffered beyond what collectors have taken before emitters suspend.
     */
    private val localEvents = MutableSharedFlow<AgentUiEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<AgentUiEvent> = localEvents.asSharedFlow()
    private val refreshMutex = Mutex()
    private val weatherMutex = Mutex()
    private val currencyMutex = Mutex()
    private val newsMutex = Mutex()
    private val newsInterestSaveMutex = Mutex()
    private val dashboardLayoutWriteMutex = Mutex()
    private val healthMutex = Mutex()
    private val calendarMutex = Mutex()
    private val automaticRefreshStateMutex = Mutex()
    private val automaticRefreshDrainMutex = Mutex()
    private var latestCoachMarksProgress: AccountScopedCompletion = AccountScopedCompletion(emptySet(), false)
    private var pendingAutomaticRefresh: FentatroRefreshPlan = FentatroRefreshPlan.none

    init {
        viewModelScope.launch {
            onboardingProgressStore.fentatroCoachMarksProgress
                .distinctUntilChanged()
                .collect { progress ->
                    latestCoachMarksProgress = progress
                    // Re-derived for the current account. Progress recorded for another account
                    // does not mark this one complete.
                    applyCoachMarksProgress()
                }
        }

        viewModelScope.launch {
            combine(
                profileRepository.observeProfile(),
                appPreferences.agentPreferences.filterNotNull(),
                tokenStore.accountKey,
            ) { profile, preferences, accountKey ->
                Triple(profile, preferences, accountKey)
            }.distinctUntilChanged()
                .collect { (profile, preferences, activeAccountKey) ->
                    if (activeAccountKey == null) {
                        // No account is signed in. Bumping the generation makes any in-flight
                        // request owned by an earlier generation fail its owner check, and the
                        // whole UI state goes back to its defaults.
                        accountGeneration += 1
                        pendingAutomaticRefresh = FentatroRefreshPlan.none
                        activeNewsRequestKey = null
                        internalState.update { FentatroUiState() }
                        return@collect
                    }
                    // Per-account data is cleared only when the account key actually changes. A
                    // new profile or new preferences for the same account keep the weather,
                    // currency, news, calendar and recommendations already loaded.
                    val resetCurrentAccount = internalState.value.accountKey != activeAccountKey
                    if (resetCurrentAccount) {
                        // The bump must happen before the state update below, so that a request
                        // started under the old key cannot write into the new account's state.
                        accountGeneration += 1
                        pendingAutomaticRefresh = FentatroRefreshPlan.none
                        activeNewsRequestKey = null
                    }
                    internalState.update { current ->
                        current.copy(
                            profile = profile,
                            preferences = preferences,
                            accountKey = activeAccountKey,
                            recommendations = if (resetCurrentAccount) {
                                emptyList()
                            } else {
                                current.recommendations
                            },
                            onboardingRecommendations = if (resetCurrentAccount) {
                                emptyList()
                            } else {
                                current.onboardingRecommendations
                            },
                            weather = if (resetCurrentAccount) null else current.weather,
                            currency = if (resetCurrentAccount) null else current.currency,
                            news = if (resetCurrentAccount) emptyList() else current.news,
                            newsFetchedAt = if (resetCurrentAccount) null else current.newsFetchedAt,
                            calendarEvents = if (resetCurrentAccount) emptyList() else current.calendarEvents,
                        )
                    }
                    // Coach-mark completion depends on the account key and the profile's
                    // first-launch time as well as the stored progress. It is re-derived here
                    // because either flow may emit first.
                    applyCoachMarksProgress()
                }
        }
    }

    private fun applyCoachMarksProgress() {
        val progress = latestCoachMarksProgress
        val activeAccountKey = internalState.value.accountKey
        internalState.update { current ->
            current.copy(
                coachMarksCompleted = progress.isCompletedForActiveAccount(
                    accountKey = activeAccountKey,
                    expectedFirstLaunchAt = current.profile.firstLaunchAtEpochMillis,
                ),
            )
        }
    }

    fun markCoachMarksCompleted() {
        // The owner is captured before any suspension. An account switch during the session lookup
        // or the store write is then detected instead of applied to the new account.
        val owner = currentAccountOwner()
        viewModelScope.launch {
            val session = tokenStore.currentSession()
            // Without an access token there is no signed-in session whose progress could be
            // stored.
            if (session.accessToken.isNullOrBlank()) {
                return@launch
            }
            // Only the account that requested the update may complete its coach marks.
            val ownsSession = tokenStore.withMatchingActiveAccountAliases(session) { aliases ->
                owner.ownerKey in aliases
            }
            // A null result from the alias check is treated the same as a mismatch.
            if (ownsSession != true || !isCurrentAccountOwner(owner)) {
                return@launch
            }
            if (onboardingProgressStore.markFentatroCoachMarksCompleted(session)) {
                internalState.update { current ->
                    if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                        current.copy(
                            coachMarksCompleted = true,
                        )
                    } else {
                        current
                    }
                }
            }
        }
    }

    private fun currentAccountOwner(): FentatroAccountRequestOwner {
        return FentatroAccountRequestOwner(
            accountGeneration,
            internalState.value.accountKey,
        )
    }

    private fun isCurrentAccountOwner(owner: FentatroAccountRequestOwner): Boolean =
        isCurrentFentatroAccountRequest(
            owner,
            accountGeneration,
            internalState.value.accountKey,
        )

    /**
     * The transform is applied only while the owner's generation and account key are still
     * current. Otherwise the state is left unchanged.
     */
    private fun updateForAccountOwner(
        owner: FentatroAccountRequestOwner,
        transform: (FentatroUiState) -> FentatroUiState,
    ) {
        internalState.update { current ->
            if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                transform(current)
            } else {
                current
            }
        }
    }
}
