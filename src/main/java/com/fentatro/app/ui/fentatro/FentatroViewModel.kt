/*
 * Drives the assistant dashboard. Its init block combines profile, preferences and account key,
 * and it loads workspace, weather, currency, news, calendar and health into one FentatroUiState
 * flow, sending one-off navigation and message events through a shared flow. Most loads capture an
 * account owner (generation plus account key) before suspending and write results only while that
 * owner is still current, so late results for an earlier account are dropped. Each data source has
 * its own mutex, so a slow source doesn't hold up the others. Automatic refreshes are queued as
 * plans, merged and drained one at a time while pollWhileVisible runs, widening to a full refresh
 * only once the last refresh is at least 15 seconds old. News requests also carry a generation and
 * an account-plus-interests key, so a newer request supersedes an older one.
 */
package com.fentatro.app.ui.fentatro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.agent.AgentAction
import com.fentatro.app.data.agent.AgentActionKind
import com.fentatro.app.data.agent.AgentActionOutcome
import com.fentatro.app.data.agent.AgentAutomationLevel
import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.agent.AgentCommunicationStyle
import com.fentatro.app.data.agent.AgentEvent
import com.fentatro.app.data.agent.AgentEventType
import com.fentatro.app.data.agent.AgentIntegrationType
import com.fentatro.app.data.agent.AgentRepository
import com.fentatro.app.data.agent.AgentSource
import com.fentatro.app.data.agent.AgentWorkspaceRequest
import com.fentatro.app.data.auth.AccountScopedCompletion
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.OnboardingProgressStore
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.data.currency.CurrencyRepository
import com.fentatro.app.data.mail.MailRepository
import com.fentatro.app.data.news.NewsArticleRepository
import com.fentatro.app.data.news.NewsArticleResult
import com.fentatro.app.data.news.NewsFeedFailureKind
import com.fentatro.app.data.news.NewsFeedProvenance
import com.fentatro.app.data.news.NewsFeedResult
import com.fentatro.app.data.news.NewsFeedStory
import com.fentatro.app.data.news.NewsRepository
import com.fentatro.app.data.news.sanitizeNewsInterestKeys
import com.fentatro.app.data.prefs.AgentDashboardLayout
import com.fentatro.app.data.prefs.AgentDashboardWidget
import com.fentatro.app.data.prefs.AgentPreferences
import com.fentatro.app.data.prefs.AgentWidgetSize
import com.fentatro.app.data.prefs.AgentWidgetWidth
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.prefs.CalendarWidgetPreferences
import com.fentatro.app.data.prefs.normalizeAgentWidgetOrder
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.data.weather.WeatherRepository
import com.fentatro.app.data.weather.WeatherSnapshot
import com.fentatro.app.domain.health.HealthConnectService
import com.fentatro.app.domain.health.HealthSnapshot
import com.fentatro.app.domain.models.CalendarEvent
import com.fentatro.app.domain.models.CalendarSource
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * An owner still owns the state only if both its generation and account key match now; e.g. owner
 * (3, "a") against generation 4 with key "a" fails, because the generation moved on even though
 * the key is the same.
 */
internal fun isCurrentFentatroAccountRequest(
    owner: FentatroAccountRequestOwner,
    currentGeneration: Long,
    currentAccountKey: String?,
): Boolean = owner.generation == currentGeneration && owner.accountKey == currentAccountKey

/**
 * Resets every account-scoped loaded value and sets loading, so nothing from the previous account
 * stays on screen while the next one loads; accountKey becomes null, which makes owners captured
 * with a non-null key fail isCurrentFentatroAccountRequest. Fields not named here, such as
 * workspace, calendar data and preferences, keep their values.
 */
internal fun FentatroUiState.clearedForAccountSwitch(): FentatroUiState =
    copy(
        loading = true,
        errorMessage = null,
        accountKey = null,
        weather = null,
        weatherLoading = false,
        weatherError = null,
        currency = null,
        currencyLoading = false,
        currencyError = null,
        news = null,
        interests = emptyList(),
        newsError = null,
        newsLoading = false,
        healthAccessState = HealthAccessState.CHECKING,
        healthSnapshot = HealthSnapshot(),
        mailStatus = null,
    )

/**
 * Weather and currencies bypass their caches whenever they are refetched, so stale values are not
 * shown meanwhile. The calendar refreshes only on the first snapshot. Example: a city change with
 * weather and currency present refreshes only weather, plus news or workspace if missing.
 */
internal fun agentInputRefreshPlan(
    firstSnapshot: Boolean,
    userNameChanged: Boolean,
    cityChanged: Boolean,
    workspaceChanged: Boolean,
    integrationsChanged: Boolean,
    hasWorkspace: Boolean,
    hasWeather: Boolean,
    hasCurrency: Boolean,
    interestsChanged: Boolean = false,
    hasNews: Boolean = true,
): FentatroRefreshPlan =
    FentatroRefreshPlan(
        workspace = shouldRefreshAgentWorkspace(
            hasWorkspace = hasWorkspace,
            workspaceInputsChanged = workspaceChanged || userNameChanged,
            integrationsChanged = integrationsChanged,
        ),
        weather = cityChanged || !hasWeather,
        currency = firstSnapshot || !hasCurrency,
        news = firstSnapshot || interestsChanged || !hasNews,
        health = firstSnapshot || integrationsChanged,
        calendar = firstSnapshot,
        forceWeather = cityChanged || !hasWeather,
        forceCurrency = firstSnapshot || !hasCurrency,
    )

internal fun shouldPollFentatroScreen(isActive: Boolean): Boolean = isActive

/**
 * The workspace reloads when none is loaded yet or when any of its inputs changed; e.g. a loaded
 * workspace with only integrations changed still reloads.
 */
internal fun shouldRefreshAgentWorkspace(
    hasWorkspace: Boolean,
    workspaceInputsChanged: Boolean,
    integrationsChanged: Boolean,
): Boolean = !hasWorkspace || workspaceInputsChanged || integrationsChanged

/**
 * Decides what an automatic drain runs now, with null meaning nothing. An inactive screen or
 * missing preferences yields null. Queued work runs alone while refreshIsFresh holds, and is
 * widened to a full refresh otherwise. E.g. a queued weather plan with the last refresh 5 s ago
 * gives just that plan; the same plan 20 s later gives All merged with it.
 */
internal fun nextAutomaticFentatroRefreshPlan(
    active: Boolean,
    preferencesReady: Boolean,
    pending: FentatroRefreshPlan,
    refreshIsFresh: Boolean,
): FentatroRefreshPlan? = when {
    !active || !preferencesReady -> null
    pending.hasWork -> when {
        refreshIsFresh -> pending
        else -> FentatroRefreshPlan.All.merge(pending)
    }
    // Nothing queued and the window still open: skip, so each polling tick doesn't reload
    // everything more than once per window.
    refreshIsFresh -> null
    else -> FentatroRefreshPlan.All
}

/**
 * Compares ignoring surrounding whitespace and case, so " Kazan" and "kazan " count as the same
 * request and a weather result is kept; any other difference discards it.
 */
internal fun isCurrentWeatherRequest(requestedCity: String, activeCity: String): Boolean =
    requestedCity.trim().equals(activeCity.trim(), ignoreCase = true)

/**
 * Maps a workspace load failure to a user message: an IOException gets one of two texts depending
 * on whether cached data is still shown, HTTP errors are split by status with 401, 403 and 404
 * each getting their own text, and everything else gets a generic text.
 */
internal fun Throwable.agentUserMessage(hasCachedData: Boolean): String = when (this) {
    is IOException -> if (hasCachedData) {
        "Нет соединения с интернетом. Показываю последние полученные данные."
    } else {
        "Нет соединения с интернетом. Не удалось загрузить ленту Ермолая."
    }
    is HttpException -> when (code()) {
        401 -> "Сессия истекла. Войдите снова."
        403 -> "Нет доступа к ленте Ермолая."
        404 -> "Лента Ермолая пока недоступна."
        else -> "Сервис Ермолая временно недоступен."
    }
    else -> "Не удалось обновить данные Ермолая."
}

/**
 * Only these four preference fields, in this order, make up the signature, so list equality treats
 * two preference sets as equal for the workspace whenever these four match, whatever the other
 * fields hold.
 */
internal fun AgentPreferences.workspaceSignature(): List<Any> = listOf(
    setupCompleted,
    communicationStyle,
    automationLevel,
    scenario,
)

/**
 * Same shape as agentUserMessage but for card actions: one text for any IOException, distinct
 * texts for HTTP 400, 401, 403 and 404, and a shared generic text for other HTTP codes and all
 * other errors.
 */
private fun Throwable.agentActionUserMessage(): String = when (this) {
    is IOException -> "Нет соединения с интернетом"
    is HttpException -> when (code()) {
        400 -> "Действие уже недоступно — обновляю ленту"
        401 -> "Сессия истекла. Войдите снова"
        403 -> "Нет доступа к этой карточке"
        404 -> "Карточка больше не найдена"
        else -> "Не удалось выполнить действие"
    }
    else -> "Не удалось выполнить действие"
}

/**
 * Builds the chat context for the weather card from the snapshot's own values, with web search
 * enabled so the chat can fetch a current forecast; the start prompt embeds current, minimum and
 * maximum temperature and the precipitation chance.
 */
internal fun weatherDetailsContext(weather: WeatherSnapshot): AgentChatContext {
    // A missing precipitation probability becomes a placeholder phrase, so the prompt never
    // contains "null%".
    val precipitation = weather.precipitationProbability?.let { "$it%" } ?: "нет данных"
    val prompt = "Проверь актуальную погоду в интернете и дай подробный прогноз на сегодня для города ${weather.city}. " +
        "Сейчас ${weather.temperatureC} °C, ${weather.summary.lowercase()}; ожидается от ${weather.minimumC} " +
        "до ${weather.maximumC} °C; вероятность осадков $precipitation. Оформи ответ компактно и красиво: " +
        "сначала сводка, затем прогноз по частям дня, ощущаемая температура, ветер, осадки и короткий практический совет."
    // Lowercasing makes the id independent of capitalisation: "Kazan" and "KAZAN" both give
    // "weather-kazan", so they map to the same eventId.
    val threadId = "weather-${weather.city.lowercase()}"
    return AgentChatContext(
        eventId = threadId,
        source = AgentSource.SYSTEM,
        type = AgentEventType.RECOMMENDATION,
        title = "Погода в ${weather.city}",
        summary = "${weather.temperatureC}° · ${weather.summary}",
        relatedData = mapOf("city" to weather.city, "temperature" to "${weather.temperatureC}", "forecast_source" to "internet"),
        suggestedActions = listOf("Прогноз по часам", "Что надеть", "Осадки"),
        startPrompt = prompt,
        webSearchEnabled = true,
    )
}

/**
 * Hilt supplies every constructor dependency; profileRepository and _state are internal because
 * saveNewsInterestsAliases and applyProgressiveNewsSnapshot reach into this ViewModel directly.
 */
@HiltViewModel
class FentatroViewModel @Inject constructor(
    private val repository: AgentRepository,
    private val appPreferences: AppPreferences,
    internal val profileRepository: ProfileRepository,
    private val weatherRepository: WeatherRepository,
    private val currencyRepository: CurrencyRepository,
    private val newsRepository: NewsRepository,
    private val newsArticleRepository: NewsArticleRepository,
    private val tokenStore: TokenStore,
    private val onboardingProgressStore: OnboardingProgressStore,
    private val calendarRepository: CalendarRepository,
    private val healthConnectService: HealthConnectService,
    private val mailRepository: MailRepository,
) : ViewModel() {

    private companion object {
        /**
         * 15_000_000_000 ns = 15 seconds between automatic refreshes.
         */
        const val AUTOMATIC_REFRESH_MAX_AGE_NANOS = 15_000_000_000L
        const val NEWS_REFRESH_MAX_AGE_MILLIS = 900_000L
    }

    @Volatile
    internal var accountGeneration: Long = 0
    /**
     * Account key and sanitized interests of the news refresh in flight, or null when none is
     * tracked; scheduleNewsRefresh compares it with the current inputs to choose between keeping
     * and restarting the job.
     */
    internal var activeNewsRequestKey: Pair<String, List<String>>? = null

    /**
     * True only while pollWhileVisible runs; enqueueAutomaticRefresh reads it to drain at once or
     * just queue, and claimNextAutomaticRefresh returns no plan while it is false.
     */
    @Volatile
    private var automaticRefreshActive: Boolean = false
    /**
     * System.nanoTime of the last started refresh, manual or automatic; null means none yet, so
     * the first automatic claim is never rate-limited.
     */
    private var lastAutomaticRefreshNanos: Long? = null
    /**
     * Load of the article reader's full text; cancelled when another article opens or the reader
     * closes.
     */
    internal var newsArticleJob: Job? = null
    /**
     * Incremented synchronously on each saveNewsInterests call; a save that later finds a larger
     * value has been superseded and stops.
     */
    internal var newsInterestSaveGeneration: Long = 0
    /**
     * Incremented for each scheduled news refresh; isCurrentNewsRequest pairs it with
     * activeNewsRequestKey so writes from a replaced job are ignored.
     */
    internal var newsRefreshGeneration: Long = 0
    /**
     * The running news refresh, cleared by its own finally block only while it is still the latest
     * request.
     */
    internal var newsRefreshJob: Job? = null

    /**
     * Single source of UI state. Every write goes through update, whose lambda may run again on
     * contention, so ownership checks are made inside the lambda against the value being replaced.
     */
    internal val _state = MutableStateFlow(FentatroUiState())
    val state: StateFlow<FentatroUiState> = _state.asStateFlow()
    /**
     * One-off UI events. With no replay, an event emitted while nobody collects is not kept; once
     * 16 undelivered events are buffered for a slow collector, tryEmit returns false and drops the
     * event while emit suspends instead.
     */
    private val _events = MutableSharedFlow<AgentUiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<AgentUiEvent> = _events.asSharedFlow()
    /**
     * Serializes workspace loads. Each mutex below guards one data source or one kind of write, so
     * independent loads run in parallel.
     */
    private val refreshMutex = Mutex()
    private val weatherMutex = Mutex()
    private val currencyMutex = Mutex()
    private val newsMutex = Mutex()
    private val newsInterestSaveMutex = Mutex()
    private val dashboardLayoutWriteMutex = Mutex()
    private val healthMutex = Mutex()
    private val calendarMutex = Mutex()
    /**
     * Guards pendingAutomaticRefresh and lastAutomaticRefreshNanos together, so claiming a plan
     * and stamping its time happen as one step.
     */
    private val automaticRefreshStateMutex = Mutex()
    /**
     * Held for a whole drain loop, so at most one drain runs refreshes at a time; later drain
     * requests wait for it and then usually find nothing left to claim.
     */
    private val automaticRefreshDrainMutex = Mutex()
    internal var latestCoachMarksProgress: AccountScopedCompletion = AccountScopedCompletion(emptySet(), false)
    /**
     * Automatic work accepted but not yet run, merged plan by plan; None means the queue is empty.
     */
    private var pendingAutomaticRefresh: FentatroRefreshPlan = FentatroRefreshPlan.None

    /**
     * Both collectors start with the ViewModel and stop when viewModelScope is cancelled.
     */
    init {
        // Coach-mark progress is forwarded only when it actually changes.
        viewModelScope.launch {
            onboardingProgressStore.fentatroCoachMarksProgress
                .distinctUntilChanged()
                .collect(CoachMarksProgressCollector(this@FentatroViewModel))
        }

        // A change in profile, preferences or account key yields a new combined input; preferences
        // are skipped until the first non-null value, and distinctUntilChanged drops results equal
        // to the previous one, so the collector sees only real changes.
        viewModelScope.launch {
            combine(
                profileRepository.observeProfile(),
                appPreferences.agentPreferences.filterNotNull(),
                tokenStore.accountKey,
            ) { profile, preferences, accountKey ->
                combineAgentInputs(profile, preferences, accountKey)
            }.distinctUntilChanged()
                .collect(AgentInputCollector(this@FentatroViewModel))
        }
    }

    /**
     * Marks coach marks done for the account shown at the time of the call, not for whatever
     * account is active when the coroutine runs.
     */
    fun markCoachMarksCompleted() {
        // Captured before launching, so an account switch between the tap and the coroutine makes
        // the later checks fail.
        val owner = currentAccountOwner()
        viewModelScope.launch {
            val session = tokenStore.currentSession()
            if (session.accessToken.isNullOrBlank()) {
                return@launch
            }
            // Only the account that requested the update may complete its coach marks.
            val ownsSession = tokenStore.withMatchingActiveAccountAliases(session) { aliases ->
                owner.accountKey in aliases
            }
            // != true rejects both false and null from the alias lookup, and the owner is checked
            // again because the account may have changed since the capture.
            if (ownsSession != true || !isCurrentAccountOwner(owner)) {
                return@launch
            }
            // The flag is set only when the store reports that it recorded the completion, and
            // again only for the same owner.
            if (onboardingProgressStore.markFentatroCoachMarksCompleted(session)) {
                _state.update { current ->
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

    /**
     * Snapshot of generation and account key at this moment; isCurrentFentatroAccountRequest later
     * tells whether work started now still belongs to the screen.
     */
    private fun currentAccountOwner(): FentatroAccountRequestOwner {
        return FentatroAccountRequestOwner(
            accountGeneration,
            _state.value.accountKey,
        )
    }

    /**
     * Reads _state.value outside update, so it is a point-in-time check; writes that depend on
     * ownership repeat the check inside update.
     */
    private fun isCurrentAccountOwner(owner: FentatroAccountRequestOwner): Boolean =
        isCurrentFentatroAccountRequest(
            owner,
            accountGeneration,
            _state.value.accountKey,
        )

    /**
     * Applies transform only while owner still owns the state; otherwise the state is returned
     * unchanged, so a result for an earlier account is dropped silently.
     */
    private fun updateForAccountOwner(
        owner: FentatroAccountRequestOwner,
        transform: (FentatroUiState) -> FentatroUiState,
    ) {
        _state.update { current ->
            if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                transform(current)
            } else {
                current
            }
        }
    }

    /**
     * Returns the current session only while [owner] is still the current account owner,
     * the session has an access token and its active account aliases match the owner.
     */
    private suspend fun activeSessionForOwner(owner: FentatroAccountRequestOwner): AuthSessionSnapshot? {
        // Returns early, without touching the token store, when the owner is already stale.
        if (!isCurrentAccountOwner(owner)) return null
        val snapshot = tokenStore.currentSession()
        if (snapshot.accessToken.isNullOrBlank()) return null
        val matches = tokenStore.withMatchingActiveAccountAliases(snapshot) { aliases ->
            owner.accountKey in aliases
        }
        // Checked again after the lookups, since the account can change while they run; e.g. a
        // switch during withMatchingActiveAccountAliases yields null even if the aliases matched.
        return if (matches == true && isCurrentAccountOwner(owner)) snapshot else null
    }

    /** Waits for a settled state, then drains queued automatic refreshes every [intervalMillis] until cancelled. */
    suspend fun pollWhileVisible(intervalMillis: Long = 60_000) {
        // Set before the wait: work enqueued meanwhile starts a drain, which claims nothing while
        // preferences are null and leaves the queue intact for the drain below.
        automaticRefreshActive = true
        try {
            // Waits until the first profile and preferences snapshot has been applied and nothing
            // is refreshing, so the first drain never overlaps the initial load.
            state.first { currentState ->
                currentState.preferences != null && !currentState.refreshing
            }
            // The mail status is asked on every show, so a change on the account screen shows on return.
            val owner = currentAccountOwner()
            // Launched in viewModelScope rather than in the polling coroutine, so it keeps running
            // if polling stops; a failure is swallowed by runCatching and the status applies only
            // to the owner captured above.
            viewModelScope.launch {
                runCatching { mailRepository.mailStatus() }
                    .onSuccess { status -> updateForAccountOwner(owner) { it.copy(mailStatus = status) } }
            }
            // One drain right after the state settles, then one per interval; with the default 60
            // 000 ms that is about once a minute, each claim choosing between queued work, a full
            // refresh or nothing.
            requestAutomaticRefreshDrain()
            while (coroutineContext.isActive) {
                delay(intervalMillis)
                requestAutomaticRefreshDrain()
            }
        } finally {
            // Reset on every exit, including cancellation when the screen leaves, so later
            // enqueues only queue their work.
            automaticRefreshActive = false
        }
    }

    /**
     * Manual refresh of everything; it runs whatever the rate limit says and restarts the
     * automatic window.
     */
    fun refresh() {
        viewModelScope.launch {
            // Stamping the time and emptying the queue first means a drain within the next 15
            // seconds claims nothing unless new work is enqueued, rather than repeating this
            // refresh.
            markAutomaticRefreshStarted()
            coroutineScope {
                refreshAllIn(this)
            }
        }
    }

    private suspend fun markAutomaticRefreshStarted() {
        automaticRefreshStateMutex.withLock {
            lastAutomaticRefreshNanos = System.nanoTime()
            pendingAutomaticRefresh = FentatroRefreshPlan.None
        }
    }

    /**
     * Queues plan for the next drain; a plan with no work is ignored before the lock is taken.
     */
    internal suspend fun enqueueAutomaticRefresh(plan: FentatroRefreshPlan) {
        if (!plan.hasWork) return
        automaticRefreshStateMutex.withLock {
            pendingAutomaticRefresh = pendingAutomaticRefresh.merge(plan)
        }
        // A hidden screen records the accepted request above; foreground scheduling resumes it.
        if (automaticRefreshActive) {
            requestAutomaticRefreshDrain()
        }
    }

    /**
     * Each call launches a drain; the loop keeps claiming until claimNextAutomaticRefresh returns
     * null, so work enqueued while a refresh runs is picked up in the same drain.
     */
    private fun requestAutomaticRefreshDrain() {
        viewModelScope.launch {
            automaticRefreshDrainMutex.withLock {
                while (true) {
                    // E.g. a queued weather plan is claimed and run; a news plan queued meanwhile
                    // is claimed next as news alone, since the window is still open; then the
                    // queue is empty inside the window and the drain ends.
                    refresh(claimNextAutomaticRefresh() ?: return@withLock)
                }
            }
        }
    }

    /**
     * Claims under the state lock. A null timestamp or a negative elapsed time counts as outside
     * the window, so a full refresh may follow.
     */
    private suspend fun claimNextAutomaticRefresh(): FentatroRefreshPlan? =
        automaticRefreshStateMutex.withLock {
            val now = System.nanoTime()
            // E.g. last refresh at 100 s and now at 110 s: 10 000 000 000 ns elapsed is under 15
            // 000 000 000, so rateLimited is true; at 116 s it is false.
            val rateLimited = lastAutomaticRefreshNanos?.let { now - it }
                ?.let { elapsedNanos -> elapsedNanos >= 0L && elapsedNanos < AUTOMATIC_REFRESH_MAX_AGE_NANOS } == true
            val plan = nextAutomaticFentatroRefreshPlan(
                active = automaticRefreshActive,
                preferencesReady = _state.value.preferences != null,
                pending = pendingAutomaticRefresh,
                refreshIsFresh = rateLimited
            ) ?: return@withLock null
            // The queue is emptied only when it held work, since the claimed plan already contains
            // it.
            if (pendingAutomaticRefresh.hasWork) pendingAutomaticRefresh = FentatroRefreshPlan.None
            // Every claimed plan restarts the window, whether it is queued work alone or a full
            // refresh.
            lastAutomaticRefreshNanos = now
            plan
        }

    private suspend fun refresh(plan: FentatroRefreshPlan) {
        // coroutineScope returns only after every child launched by refreshPlanIn has completed.
        coroutineScope { refreshPlanIn(this, plan) }
    }

    /**
     * Defaults to forcing, so a cached feed younger than 15 minutes is reloaded anyway.
     */
    fun refreshNews(force: Boolean = true) {
        scheduleNewsRefresh(force)
    }

    /**
     * Opens the reader for story with loading set and loads the full text in the background; the
     * result lands only for the same account and the same story.
     */
    fun openNewsArticle(story: NewsFeedStory) {
        val owner = currentAccountOwner()
        // Cancelling stops an earlier load; the URL check below still guards a result that
        // completes anyway.
        newsArticleJob?.cancel()
        _state.update { state ->
            if (!isCurrentFentatroAccountRequest(owner, accountGeneration, state.accountKey)) return@update state
            state.copy(newsArticle = NewsArticleReaderState(story = story, loading = true))
        }
        newsArticleJob = viewModelScope.launch {
            val result = newsArticleRepository.load(story)
            _state.update { state ->
                if (!isCurrentFentatroAccountRequest(owner, accountGeneration, state.accountKey)) return@update state
                val current = state.newsArticle ?: return@update state
                // A result for another story is dropped; e.g. opening story B while A loads keeps
                // A's text out of B's reader.
                if (current.story.url != story.url) return@update state
                when (result) {
                    is NewsArticleResult.Available -> state.copy(
                        newsArticle = current.copy(article = result.article, loading = false, error = null)
                    )
                    is NewsArticleResult.Unavailable -> state.copy(
                        newsArticle = current.copy(
                            article = null,
                            loading = false,
                            error = "Не удалось показать полный текст внутри Ермолая. Первоисточник всё ещё доступен ниже."
                        )
                    )
                }
            }
        }
    }

    /**
     * Reopens the story currently in the reader; does nothing once the reader is closed.
     */
    fun retryNewsArticle() {
        _state.value.newsArticle?.story?.let(::openNewsArticle)
    }

    /**
     * Cancelling before clearing means a late result finds newsArticle null and leaves the state
     * alone.
     */
    fun closeNewsArticle() {
        newsArticleJob?.cancel()
        newsArticleJob = null
        _state.update { it.copy(newsArticle = null) }
    }

    /**
     * Starts a news refresh job unless an equivalent one is running. force is passed through to
     * the load; replaceActive cancels a running job even when its inputs match.
     */
    internal fun scheduleNewsRefresh(force: Boolean, replaceActive: Boolean = false) {
        if (!isNewsWidgetVisible()) return
        val state = _state.value
        // Without an account there is no feed to request.
        val requestKey = (state.accountKey ?: return) to sanitizeNewsInterestKeys(state.interests)
        val activeJob = newsRefreshJob
        val restartBecauseInputsChanged = activeJob?.isActive == true &&
            activeNewsRequestKey != requestKey
        // A running job for the same account and interests absorbs this call whatever force is;
        // e.g. a second call for ("a", ["x"]) while that exact request runs returns here.
        if (activeJob != null && activeJob.isActive && !replaceActive && !restartBecauseInputsChanged) return
        // A job for stale inputs is cancelled, e.g. when interests moved from ["x"] to ["x", "y"];
        // its writes and its finally then fail the generation check.
        if (replaceActive || restartBecauseInputsChanged) activeJob?.cancel()
        // Generation and key are set before launching, so isCurrentNewsRequest already accepts
        // this request when its coroutine starts.
        val generation = ++newsRefreshGeneration
        activeNewsRequestKey = requestKey
        newsRefreshJob = viewModelScope.launch {
            try {
                refreshNewsInternal(
                    force = force,
                    requestGeneration = generation,
                    requestKey = requestKey
                )
            } finally {
                // Only clear the tracking state if no newer request has replaced this one.
                if (newsRefreshGeneration == generation && activeNewsRequestKey == requestKey) {
                    activeNewsRequestKey = null
                    newsRefreshJob = null
                }
            }
        }
    }

    /**
     * A request is current only if no later one was scheduled and the tracked key still equals its
     * own.
     */
    internal fun isCurrentNewsRequest(
        generation: Long,
        requestKey: Pair<String, List<String>>
    ): Boolean = newsRefreshGeneration == generation && activeNewsRequestKey == requestKey

    // Refreshes the news feed for the given request under the news lock: reuses a fresh
    // feed (younger than 15 minutes) unless forced, otherwise loads a new one and publishes
    // the outcome only while the request still owns the UI state.
    private suspend fun refreshNewsInternal(
        force: Boolean,
        requestGeneration: Long,
        requestKey: Pair<String, List<String>>
    ) {
        // Checked before waiting for the lock and again after it, since a newer request may
        // replace this one while it waits.
        if (!isNewsWidgetVisible() || !isCurrentNewsRequest(requestGeneration, requestKey)) {
            return
        }
        newsMutex.withLock {
            if (!isNewsWidgetVisible() || !isCurrentNewsRequest(requestGeneration, requestKey)) {
                return
            }
            val snapshot = _state.value
            val selectedKeys = sanitizeNewsInterestKeys(snapshot.interests)
            val capturedAccountKey = snapshot.accountKey
            val currentRequestKey = capturedAccountKey to selectedKeys
            // The key is rebuilt from the latest state; if account or interests changed since
            // scheduling, the request stops without touching state.
            if (requestKey != currentRequestKey) return
            val currentSnapshot = snapshot.news
            val now = System.currentTimeMillis()
            // A receivedAtMillis later than now counts as stale. E.g. a feed for the same
            // interests received 600 000 ms ago is fresh, so an unforced request ends here; one
            // received 900 000 ms ago is not.
            val cacheFresh = currentSnapshot != null &&
                currentSnapshot.requestedInterests == selectedKeys &&
                now >= currentSnapshot.receivedAtMillis &&
                now - currentSnapshot.receivedAtMillis < 900_000L
            if (!force && cacheFresh) return
            // CancellationException is rethrown so cancellation isn't reported as a news error.
            val session = try {
                tokenStore.currentSession()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The session could not be read; report the failure for this account.
                _state.update { current ->
                    if (
                        isCurrentNewsRequest(requestGeneration, requestKey) &&
                        current.accountKey == capturedAccountKey
                    ) {
                        current.copy(newsError = "Не удалось обновить новости", newsLoading = false)
                    } else {
                        current
                    }
                }
                return
            }
            // Without an access token the feed is cleared with no error message, since there is no
            // signed-in session to load for.
            if (session.accessToken.isNullOrBlank()) {
                _state.update { current ->
                    if (
                        isCurrentNewsRequest(requestGeneration, requestKey) &&
                        current.accountKey == capturedAccountKey
                    ) {
                        current.copy(newsLoading = false, news = null, newsError = null)
                    } else {
                        current
                    }
                }
                return
            }
            // The session's aliases must include the captured account key; a null result from the
            // lookup counts as no match, and a mismatch returns with state untouched.
            val accountMatchesSession = tokenStore.withMatchingActiveAccountAliases(session) { aliases ->
                capturedAccountKey != null && capturedAccountKey in aliases
            } == true
            if (!accountMatchesSession || !isCurrentNewsRequest(requestGeneration, requestKey)) {
                return
            }
            // A cached feed is shown before any network call, so content is on screen during a
            // slow load.
            val cached = newsRepository.cachedSnapshot(selectedKeys, session)
            if (cached != null) {
                _state.update { current ->
                    if (
                        isCurrentNewsRequest(requestGeneration, requestKey) &&
                        current.accountKey == capturedAccountKey &&
                        sanitizeNewsInterestKeys(current.interests) == selectedKeys
                    ) {
                        current.copy(news = cached, newsError = null, newsLoading = false)
                    } else {
                        current
                    }
                }
                // Same freshness rule as above: an unforced request stops once a fresh cached feed
                // is shown, while a forced one goes on to the network with the cached feed still
                // visible.
                val cacheReturnedFresh = now >= cached.receivedAtMillis &&
                    now - cached.receivedAtMillis < 900_000L
                if (!force && cacheReturnedFresh) return
            }
            // Loading is marked only while the request still owns the state.
            _state.update { current ->
                if (
                    isCurrentNewsRequest(requestGeneration, requestKey) &&
                    current.accountKey == capturedAccountKey &&
                    sanitizeNewsInterestKeys(current.interests) == selectedKeys
                ) {
                    current.copy(newsLoading = true, newsError = null)
                } else {
                    current
                }
            }
            // Re-reading confirms the loading mark was written for this request; if any check
            // inside the update failed, the request stops before calling the network.
            val latest = _state.value
            if (
                !isCurrentNewsRequest(requestGeneration, requestKey) ||
                latest.accountKey != capturedAccountKey ||
                sanitizeNewsInterestKeys(latest.interests) != selectedKeys ||
                !latest.newsLoading
            ) {
                return
            }
            val loadingKey = capturedAccountKey to selectedKeys
            try {
                // Each partial feed goes through the alias lookup, so it appears only while the
                // session still covers this account and the request is current.
                val result = newsRepository.refresh(selectedKeys, session) { partial ->
                    tokenStore.withMatchingActiveAccountAliases(session) { aliases ->
                        // Show an intermediate feed only while this request still owns the account.
                        _state.update { current ->
                            if (
                                isCurrentNewsRequest(requestGeneration, requestKey) &&
                                capturedAccountKey != null &&
                                capturedAccountKey in aliases &&
                                current.accountKey == capturedAccountKey &&
                                sanitizeNewsInterestKeys(current.interests) == selectedKeys
                            ) {
                                current.copy(news = partial)
                            } else {
                                current
                            }
                        }
                    }
                }
                // The final result passes the same alias and ownership checks as the partial
                // feeds.
                tokenStore.withMatchingActiveAccountAliases(session) { aliases ->
                    _state.update { current ->
                        if (
                            !isCurrentNewsRequest(requestGeneration, requestKey) ||
                            capturedAccountKey == null ||
                            !aliases.contains(capturedAccountKey) ||
                            current.accountKey != capturedAccountKey
                        ) {
                            return@update current
                        }
                        val currentInterests = sanitizeNewsInterestKeys(current.interests)
                        // Interests changed during the load: loading ends and the result is not
                        // shown, since it no longer matches the selection.
                        if (currentInterests != selectedKeys) {
                            return@update current.copy(newsLoading = false)
                        }
                        when (result) {
                            is NewsFeedResult.Success -> {
                                val existing = current.news
                                // Same rule as applyProgressiveNewsSnapshot: a search fallback
                                // result doesn't replace a structured digest already shown for the
                                // same interests.
                                val preserveDigest = result.snapshot.provenance ==
                                    NewsFeedProvenance.SEARCH_FALLBACK &&
                                    existing?.provenance == NewsFeedProvenance.STRUCTURED_DIGEST &&
                                    current.news?.requestedInterests == selectedKeys
                                current.copy(
                                    news = if (preserveDigest) current.news else result.snapshot,
                                    newsError = null,
                                    newsLoading = false
                                )
                            }
                            is NewsFeedResult.Failure -> {
                                when (result.error.kind) {
                                    // These kinds mean the session no longer fits this account;
                                    // every other kind keeps the shown feed and adds the failure
                                    // message.
                                    NewsFeedFailureKind.AccountChanged,
                                    NewsFeedFailureKind.NotAuthenticated -> {
                                        // Authorization no longer fits this account: clear the feed without an error.
                                        current.copy(news = null, newsError = null, newsLoading = false)
                                    }
                                    else -> {
                                        val newsError = result.error.message
                                        current.copy(
                                            newsError = newsError,
                                            newsLoading = false
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                // Runs on success, failure, exception and cancellation, but changes state only if
                // this request still owns it and loading is still set, e.g. when refresh threw
                // before any result was applied; it then ends loading, keeps an existing error or
                // adds a generic one. A replaced request fails the generation check and leaves the
                // newer request's flag alone.
                val (loadingAccountKey, loadingInterests) = loadingKey
                _state.update { current ->
                    if (
                        !isCurrentNewsRequest(requestGeneration, requestKey) ||
                        current.accountKey != loadingAccountKey ||
                        sanitizeNewsInterestKeys(current.interests) != loadingInterests ||
                        !current.newsLoading
                    ) {
                        return@update current
                    }
                    current.copy(
                        newsLoading = false,
                        newsError = current.newsError
                            ?: "Не удалось завершить обновление новостей"
                    )
                }
            }
        }
    }

    /**
     * Saves the chosen interests for the signed-in account, then refreshes news if the save
     * applies to the account on screen.
     */
    fun saveNewsInterests(interests: List<String>) {
        val safe = sanitizeNewsInterestKeys(interests)
        // Incremented before launching, so of several quick calls only the last finds its
        // generation current once it holds the lock.
        val saveGeneration = ++newsInterestSaveGeneration
        viewModelScope.launch {
            newsInterestSaveMutex.withLock {
                // A newer save superseded this one while it waited for the lock.
                if (saveGeneration != newsInterestSaveGeneration) return@withLock
                val session = try {
                    tokenStore.currentSession()
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    _events.emit(AgentUiEvent.Message("Не удалось сохранить интересы"))
                    return@withLock
                }
                // Without a token the save stops silently, with no message.
                if (session.accessToken.isNullOrBlank()) return@withLock
                // The save runs inside the alias lookup and is skipped with null if a newer save
                // arrived meanwhile; a completed save returns that session's alias keys.
                val accountAliases = try {
                    tokenStore.withMatchingActiveAccountAliases(session) { aliases ->
                        if (saveGeneration == newsInterestSaveGeneration) {
                            saveNewsInterestsAliases(this@FentatroViewModel, safe, session, saveGeneration, aliases)
                        } else {
                            null
                        }
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    _events.emit(AgentUiEvent.Message("Не удалось сохранить интересы"))
                    null
                }
                // Checked again after the save; e.g. save 2 starts while save 1 is writing: save 1
                // skips the refresh and leaves it to save 2, which waits for the lock and then
                // runs.
                if (saveGeneration == newsInterestSaveGeneration) {
                    val accountKey = _state.value.accountKey
                    // Refresh news only when the saved interests belong to the account shown now.
                    if (accountKey != null && accountAliases != null && accountAliases.contains(accountKey)) {
                        // Forced, because the feed shown may belong to the old interests.
                        scheduleNewsRefresh(true)
                    }
                }
            }
        }
    }

    /**
     * A hidden or absent news widget suppresses all news work; with no preferences loaded yet it
     * counts as hidden.
     */
    private fun isNewsWidgetVisible(): Boolean {
        val layout = _state.value.preferences?.dashboardLayout ?: return false
        return AgentDashboardWidget.NEWS in layout.order && AgentDashboardWidget.NEWS !in layout.hidden
    }

    /**
     * tryLock makes a concurrent caller return at once instead of waiting; the lock is released in
     * finally because it is taken without withLock.
     */
    internal suspend fun refreshCurrency(forceRefresh: Boolean) {
        // Skip when a refresh is already running.
        if (!currencyMutex.tryLock()) return
        // The spinner shows only when forced or when no rates are shown yet; a background refresh
        // keeps the old rates visible.
        _state.update { it.copy(currencyLoading = forceRefresh || it.currency == null, currencyError = null) }
        try {
            // runCatching also catches CancellationException, so onFailure rethrows it to keep
            // cancellation working instead of showing an error.
            runCatching { currencyRepository.current(forceRefresh) }
                .onSuccess { snapshot ->
                    _state.update { it.copy(currency = snapshot, currencyLoading = false, currencyError = null) }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // One of two messages is chosen by whether rates are already in state.
                    _state.update {
                        it.copy(
                            currencyLoading = false,
                            currencyError = if (it.currency == null) {
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043a\u0443\u0440\u0441\u044b \u0411\u0430\u043d\u043a\u0430 \u0420\u043e\u0441\u0441\u0438\u0438"
                            } else {
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043a\u0443\u0440\u0441\u044b \u2014 \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435"
                            },
                        )
                    }
                }
        } finally {
            // Clears loading on every exit, including cancellation, before releasing the lock.
            _state.update { it.copy(currencyLoading = false) }
            currencyMutex.unlock()
        }
    }

    /**
     * Loads the connection state, the calendar list and events for the next 7 days, applying each
     * step only for the owner captured before the lock.
     */
    internal suspend fun refreshCalendar() {
        val owner = currentAccountOwner()
        calendarMutex.withLock {
            // The owner was captured before waiting, so an account switch while another calendar
            // load held the lock makes this one give up.
            if (!isCurrentAccountOwner(owner)) return

            // Loading shows only when connected, since a disconnected calendar loads nothing.
            val calendarConnected = calendarRepository.isConnected()
            // State is only touched while it still belongs to the requesting account.
            _state.update { current ->
                if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                    current.copy(
                        calendarConnected = calendarConnected,
                        calendarLoading = calendarConnected
                    )
                } else {
                    current
                }
            }

            try {
                // Disconnected: empty lists replace any earlier sources and events.
                val (calendars, events) = if (!calendarConnected) {
                    emptyList<CalendarSource>() to emptyList<CalendarEvent>()
                } else {
                    withContext(Dispatchers.IO) {
                        // Both reads run on the IO dispatcher one after the other; an exception
                        // from either skips the state update, while finally still clears loading.
                        calendarRepository.availableCalendars() to calendarRepository.eventsForNextDays(7L)
                    }
                }
                _state.update { current ->
                    if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                        current.copy(
                            calendarConnected = calendarConnected,
                            calendarSources = calendars,
                            calendarEvents = events
                        )
                    } else {
                        current
                    }
                }
            } finally {
                _state.update { current ->
                    if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                        current.copy(calendarLoading = false)
                    } else {
                        current
                    }
                }
            }
        }
    }

    /**
     * Checks availability, then permissions, and reads a snapshot only when both pass; loading is
     * cleared in finally for the same owner.
     */
    internal suspend fun refreshHealth() {
        val owner = currentAccountOwner()
        healthMutex.withLock {
            if (!isCurrentAccountOwner(owner)) return
            _state.update { current ->
                if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                    current.copy(healthLoading = true)
                } else {
                    current
                }
            }
            try {
                // E.g. available but without all permissions gives NO_PERMISSION and a null
                // snapshot, so the previous healthSnapshot stays in state.
                val (accessState, snapshot) = withContext(Dispatchers.IO) {
                    when {
                        !healthConnectService.isAvailable() ->
                            HealthAccessState.UNAVAILABLE to null
                        !healthConnectService.hasAllPermissions() ->
                            HealthAccessState.NO_PERMISSION to null
                        else ->
                            HealthAccessState.READY to healthConnectService.snapshot()
                    }
                }
                _state.update { current ->
                    if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                        current.copy(
                            healthAccessState = accessState,
                            healthSnapshot = snapshot ?: current.healthSnapshot
                        )
                    } else {
                        current
                    }
                }
            } finally {
                _state.update { current ->
                    if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                        current.copy(healthLoading = false)
                    } else {
                        current
                    }
                }
            }
        }
    }

    /**
     * Loads weather for the trimmed profile city; a result applies only if the owner and the city
     * are unchanged when it arrives.
     */
    internal suspend fun refreshWeather(forceRefresh: Boolean) {
        val owner = currentAccountOwner()
        weatherMutex.withLock {
            if (!isCurrentAccountOwner(owner)) return
            val city = state.value.city.trim()
            // Names shorter than two characters after trimming count as missing, e.g. " K "
            // becomes "K"; the weather is cleared with a prompt to set the city and nothing is
            // fetched.
            if (city.length < 2) {
                _state.update { current ->
                    if (!isCurrentFentatroAccountRequest(
                            owner = owner,
                            currentGeneration = accountGeneration,
                            currentAccountKey = current.accountKey
                        )
                    ) return@update current
                    current.copy(
                        weather = null,
                        weatherLoading = false,
                        weatherError = "Укажите город в профиле, чтобы видеть погоду"
                    )
                }
                return@withLock
            }
            _state.update { current ->
                if (!isCurrentFentatroAccountRequest(
                        owner = owner,
                        currentGeneration = accountGeneration,
                        currentAccountKey = current.accountKey
                    )
                ) return@update current
                // The spinner shows only when nothing is shown yet; with weather on screen it
                // stays visible during the reload.
                current.copy(
                    weatherLoading = current.weather == null,
                    weatherError = null
                )
            }
            runCatching {
                weatherRepository.current(city, forceRefresh)
            }.onSuccess { snapshot ->
                // Ignore results that arrive after the account or the city has changed.
                if (!isCurrentAccountOwner(owner) || !isCurrentWeatherRequest(city, state.value.city)) {
                    return@onSuccess
                }
                _state.update { current ->
                    if (!isCurrentFentatroAccountRequest(
                            owner = owner,
                            currentGeneration = accountGeneration,
                            currentAccountKey = current.accountKey
                        )
                    ) return@update current
                    current.copy(
                        weather = snapshot,
                        weatherLoading = false,
                        weatherError = null
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (!isCurrentAccountOwner(owner) || !isCurrentWeatherRequest(city, state.value.city)) {
                    return@onFailure
                }
                _state.update { current ->
                    if (!isCurrentFentatroAccountRequest(
                            owner = owner,
                            currentGeneration = accountGeneration,
                            currentAccountKey = current.accountKey
                        )
                    ) return@update current
                    // The message is chosen by whether earlier weather is still shown.
                    current.copy(
                        weatherLoading = false,
                        weatherError = if (current.weather == null) {
                            "Не удалось получить актуальную погоду"
                        } else {
                            "Погода временно не обновилась"
                        }
                    )
                }
            }
        }
    }

    /**
     * Opens a chat about the shown weather; does nothing before weather has loaded, and tryEmit
     * may drop the event when the buffer is full.
     */
    fun openWeatherDetails() {
        state.value.weather?.let { snapshot ->
            _events.tryEmit(AgentUiEvent.OpenChat(weatherDetailsContext(snapshot)))
        }
    }

    /**
     * Loads the workspace under refreshMutex. The owner is captured inside the lock, so a queued
     * load runs for whichever account is current when it gets the lock.
     */
    internal suspend fun refreshWorkspace() {
        refreshMutex.withLock {
        val owner = currentAccountOwner()
        if (!isCurrentAccountOwner(owner)) return
        val session = activeSessionForOwner(owner) ?: return
        val current = state.value
        val currentPreferences = current.preferences ?: return
        // With a workspace already shown, the load sets refreshing instead of loading, so the
        // cached facts stay on screen.
        val showsCachedFacts = current.workspace != null
        _state.update {
            if (!isCurrentFentatroAccountRequest(owner, accountGeneration, it.accountKey)) return@update it
            it.copy(
                loading = !showsCachedFacts,
                refreshing = showsCachedFacts,
                errorMessage = null
            )
        }
        try {
            // Built from the state read before the loading update, so userName and preferences are
            // those at the start of the load.
            val request = AgentWorkspaceRequest(
                userName = current.userName,
                setupCompleted = currentPreferences.setupCompleted,
                connectedServices = currentPreferences.connectedServices,
                communicationStyle = currentPreferences.communicationStyle,
                automationLevel = currentPreferences.automationLevel,
                scenario = currentPreferences.scenario
            )
            val workspace = repository.loadWorkspace(request, session)
            _state.update {
                if (!isCurrentFentatroAccountRequest(owner, accountGeneration, it.accountKey)) return@update it
                // workspaceOwnerAccountKey records which account the workspace was loaded for.
                it.copy(
                    loading = false,
                    refreshing = false,
                    workspace = workspace,
                    workspaceOwnerAccountKey = owner.accountKey,
                    lastSuccessfulRefresh = workspace.loadedAt,
                    errorMessage = null
                )
            }
        } catch (error: Throwable) {
            // Catching Throwable would otherwise turn cancellation into an error message.
            if (error is CancellationException) throw error
            _state.update {
                if (!isCurrentFentatroAccountRequest(owner, accountGeneration, it.accountKey)) return@update it
                // hasCachedData reads the state at the time of failure, not at the start of the
                // load.
                val friendlyMessage =
                    error.agentUserMessage(hasCachedData = it.workspace != null)
                it.copy(
                    loading = false,
                    refreshing = false,
                    errorMessage = friendlyMessage
                )
            }
        }
        }
    }

    /**
     * These setters only persist the preference; none of them writes _state here.
     */
    fun setCommunicationStyle(style: AgentCommunicationStyle) {
        viewModelScope.launch { appPreferences.setAgentCommunicationStyle(style) }
    }

    fun setAutomationLevel(level: AgentAutomationLevel) {
        viewModelScope.launch { appPreferences.setAgentAutomationLevel(level) }
    }

    fun setCriticalNotifications(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAgentCriticalNotifications(enabled) }
    }

    fun setRecommendationNotifications(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAgentRecommendationNotifications(enabled) }
    }

    fun setDailySummaryNotifications(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAgentDailySummaryNotifications(enabled) }
    }

    fun setIntegrationNotifications(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAgentIntegrationNotifications(enabled) }
    }

    fun setServiceNotifications(type: AgentIntegrationType, enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAgentServiceNotifications(type, enabled) }
    }

    fun setQuietHours(enabled: Boolean, start: String, end: String) {
        viewModelScope.launch { appPreferences.setAgentQuietHours(enabled, start, end) }
    }

    /**
     * The order goes through normalizeAgentWidgetOrder before it is stored.
     */
    fun setDashboardOrder(order: List<AgentDashboardWidget>) {
        updateDashboardLayout { it.copy(order = normalizeAgentWidgetOrder(order)) }
    }

    fun setDashboardWidgetDimensions(
        widget: AgentDashboardWidget,
        size: AgentWidgetSize,
        width: AgentWidgetWidth
    ) {
        // Map addition replaces any previous size and width for this widget.
        updateDashboardLayout { layout ->
            layout.copy(sizes = layout.sizes + (widget to size), widths = layout.widths + (widget to width))
        }
    }

    fun setDashboardWidgetVisible(widget: AgentDashboardWidget, visible: Boolean) {
        updateDashboardLayout { layout ->
            layout.copy(hidden = if (visible) layout.hidden - widget else layout.hidden + widget)
        }
        // Runs after the layout update, so isNewsWidgetVisible already sees the widget as shown;
        // unforced, so a fresh feed is reused.
        if (widget == AgentDashboardWidget.NEWS && visible) scheduleNewsRefresh(false)
    }

    /**
     * Updates state at once and persists in the background; with no preferences in state yet, only
     * the stored value changes.
     */
    fun setCalendarWidgetSources(selectedCalendarIds: Set<Long>) {
        val widgetPreferences = CalendarWidgetPreferences(selectedCalendarIds)
        _state.update { state ->
            state.copy(
                preferences = state.preferences?.copy(calendarWidgetPreferences = widgetPreferences),
            )
        }
        viewModelScope.launch {
            appPreferences.setCalendarWidgetPreferences(widgetPreferences)
        }
    }

    /**
     * Applies transform to the current layout, or to the default when preferences are missing,
     * updates state at once and persists in the background.
     */
    private fun updateDashboardLayout(transform: (AgentDashboardLayout) -> AgentDashboardLayout) {
        val current = _state.value.preferences?.dashboardLayout ?: AgentDashboardLayout.default
        val updated = transform(current)
        // With null preferences the state stays unchanged, while the layout built from the default
        // is still persisted below.
        _state.update { state ->
            state.copy(preferences = state.preferences?.copy(dashboardLayout = updated))
        }
        viewModelScope.launch {
            // Serialize writes and persist whatever layout is current once the lock is held.
            dashboardLayoutWriteMutex.withLock {
                // Whichever write gets the lock stores the layout then in state, so two quick
                // edits end with the newest layout saved whatever order their writes run in.
                val latest = _state.value.preferences?.dashboardLayout ?: updated
                appPreferences.setAgentDashboardLayout(latest)
            }
        }
    }

    fun toggleSummaryExpanded() {
        _state.update { it.copy(summaryExpanded = !it.summaryExpanded) }
    }

    /**
     * Collapses the summary and records that it has been viewed.
     */
    fun markSummaryViewed() {
        _state.update { it.copy(summaryExpanded = false, summaryViewedThisSession = true) }
    }

    /**
     * Routes a card action: confirmation first, then hub backend cards, then local handling by
     * kind. Kinds not listed below do nothing.
     */
    fun performAction(event: AgentEvent, action: AgentAction) {
        if (action.requiresConfirmation) {
            _events.tryEmit(AgentUiEvent.ConfirmAction(event, action))
            return
        }
        // Cards whose metadata marks the hub backend are run by the server whatever their kind.
        if (event.metadata["backend"] == "hub") {
            performBackendAction(event, action)
            return
        }
        when {
            action.kind == AgentActionKind.DISCUSS -> {
                _events.tryEmit(AgentUiEvent.OpenChat(event.chatContext))
            }

            action.kind == AgentActionKind.OPEN_BRIEF -> {
                _events.tryEmit(AgentUiEvent.OpenBrief)
            }

            // These kinds all open the same details view.
            action.kind in
                setOf(
                    AgentActionKind.VIEW_DETAILS,
                    AgentActionKind.VIEW_MAIL,
                    AgentActionKind.CHANGE_SCHEDULE,
                    AgentActionKind.VIEW_HEALTH,
                ) -> {
                _events.tryEmit(AgentUiEvent.ShowDetails(event))
            }

            action.kind == AgentActionKind.RETRY_SYNC -> {
                reconnectMail()
            }

            action.kind == AgentActionKind.PAY -> {
                _events.tryEmit(AgentUiEvent.ConfirmAction(event, action))
            }

            action.kind in setOf(AgentActionKind.STOP, AgentActionKind.ARCHIVE) -> {
                _events.tryEmit(AgentUiEvent.Message("Действие недоступно для этой карточки"))
            }
        }
    }

    /**
     * Clears the confirmation flag and routes the action again, so it takes the same backend or
     * local path.
     */
    fun confirmAction(event: AgentEvent, action: AgentAction) {
        performAction(event, action.copy(requiresConfirmation = false))
    }

    private fun performBackendAction(event: AgentEvent, action: AgentAction) {
        // Drops a repeat tap while the same event is still marked busy; the busy mark itself is
        // added right below, before the coroutine starts.
        if (event.id in _state.value.busyEventIds) return
        val owner = currentAccountOwner()
        // The busy mark is added only for the current owner; the finally below removes it under
        // the same check.
        _state.update { current ->
            if (!isCurrentFentatroAccountRequest(
                    owner = owner,
                    currentGeneration = accountGeneration,
                    currentAccountKey = current.accountKey,
                )
            ) {
                current
            } else {
                current.copy(busyEventIds = current.busyEventIds + event.id)
            }
        }
        viewModelScope.launch {
            // The inner try turns failures into a user message. The outer finally clears the busy
            // mark on every exit path, including the early returns below.
            try {
                val session = activeSessionForOwner(owner) ?: return@launch
                try {
                    val outcome = repository.performAction(event.id, action, session)
                    if (!isCurrentAccountOwner(owner)) return@launch
                    routeBackendOutcome(event, action, outcome, owner)
                    // The workspace reloads only when the server asks for it and the account is
                    // still current; refreshWorkspace first waits for refreshMutex.
                    if (outcome.refreshRequired && isCurrentAccountOwner(owner)) {
                        refreshWorkspace()
                    }
                } catch (e: Throwable) {
                    if (isCurrentAccountOwner(owner)) {
                        _events.emit(AgentUiEvent.Message(e.agentActionUserMessage()))
                    }
                }
            } finally {
                _state.update { current ->
                    if (!isCurrentFentatroAccountRequest(
                            owner = owner,
                            currentGeneration = accountGeneration,
                            currentAccountKey = current.accountKey,
                        )
                    ) {
                        current
                    } else {
                        current.copy(busyEventIds = current.busyEventIds - event.id)
                    }
                }
            }
        }
    }

    // Turns the backend's route for a finished action into a UI navigation event or message.
    private suspend fun routeBackendOutcome(
        event: AgentEvent,
        action: AgentAction,
        outcome: AgentActionOutcome,
        owner: FentatroAccountRequestOwner,
    ) {
        if (!isCurrentAccountOwner(owner)) return
        val route = outcome.route
        val returnedSessionId = outcome.routeSessionId
        val chatSessionId = outcome.chatSessionId
        // Order decides the result: an explicit chat session wins over any route, routes come
        // next, and the action kind decides only when no route matched.
        when {
            !chatSessionId.isNullOrBlank() ->
                _events.emit(AgentUiEvent.OpenSession(chatSessionId))

            route?.startsWith("/chat/") == true -> {
                // E.g. "/chat/abc?x=1" gives "abc"; "/chat/?x=1" gives blank, so the card's
                // details are shown instead.
                val sessionId = route.substringAfter("/chat/").substringBefore('?').takeIf { it.isNotBlank() }
                if (sessionId != null) _events.emit(AgentUiEvent.OpenSession(sessionId))
                else _events.emit(AgentUiEvent.ShowDetails(event))
            }

            route?.startsWith("/brief/today") == true ->
                _events.emit(AgentUiEvent.OpenBrief)
            route?.startsWith("/reminders/") == true ->
                _events.emit(AgentUiEvent.OpenReminders)
            // Exact match, unlike the prefix checks around it.
            route == "/open-loops" ->
                _events.emit(AgentUiEvent.OpenLoops)
            (route?.startsWith("/agent/tasks/") == true || route?.startsWith("/missions/") == true) &&
                !returnedSessionId.isNullOrBlank() ->
                _events.emit(AgentUiEvent.OpenSession(returnedSessionId))

            action.kind == AgentActionKind.ARCHIVE ->
                _events.emit(AgentUiEvent.Message("Карточка отправлена в архив"))
            action.kind == AgentActionKind.STOP ->
                _events.emit(AgentUiEvent.Message("Выполнение остановлено"))
            action.kind == AgentActionKind.RETRY_SYNC ->
                _events.emit(AgentUiEvent.Message("Повторный запуск отправлен"))
            else ->
                _events.emit(AgentUiEvent.ShowDetails(event))
        }
    }

    /**
     * Only tells the user that no retry is available for this card; no request is sent.
     */
    private fun reconnectMail() {
        _events.tryEmit(AgentUiEvent.Message("Для этой карточки сервер не предоставил повторный запуск"))
    }
}
