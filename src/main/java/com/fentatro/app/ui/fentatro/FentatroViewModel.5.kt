package com.fentatro.app.ui.fentatro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.news.NewsFeedFailureKind
import com.fentatro.app.data.news.NewsFeedProvenance
import com.fentatro.app.data.news.NewsFeedResult
import com.fentatro.app.data.news.NewsRepository
import com.fentatro.app.data.news.sanitizeNewsInterestKeys
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FentatroViewModel(
    storage: FentatroDatabase,
    notesCrypto: NotesCrypto,
    private val tokenStore: TokenStore,
    private val authGateway: AuthGateway,
    notesService: ApiService,
    tasksService: TasksApiService,
    remindersService: FentatroApiService,
    notesServiceFactory: (String) -> ApiService,
    tasksServiceFactory: (String) -> TasksApiService,
    remindersServiceFactory: (String) -> FentatroApiService,
    private val newsRepository: NewsRepository,
    private val notificationSettingsSync: FentatroNotificationSettingsSync,
    private val widgetSync: FentatroWidgetSync
) : ViewModel() {
    private val db = storage.core
    private val notesCrypto = notesCrypto
    /**
     * The three repositories share the database, session, widget sync and `notesCrypto` as their
     * key provider.
     */
    private val notesRepository = NotesRepository(
        db = db,
        notesService = notesService,
        session = tokenStore,
        widgetSync = widgetSync,
        notesServiceFactory = notesServiceFactory,
        dekProvider = notesCrypto
    )
    private val tasksRepository = TasksRepository(
        db = db,
        tasksService = tasksService,
        session = tokenStore,
        widgetSync = widgetSync,
        tasksServiceFactory = tasksServiceFactory,
        dekProvider = notesCrypto
    )
    private val remindersRepository = RemindersRepository(
        db = db,
        remindersService = remindersService,
        session = tokenStore,
        alarms = FentatroAlarmScheduler(storage.appctx),
        widgetSync = widgetSync,
        remindersServiceFactory = remindersServiceFactory,
        dekProvider = notesCrypto
    )

    private val _state = MutableStateFlow(
        FentatroUiState()
    )
    /**
     * A missing preference row maps to null before resolving the key. `distinctUntilChanged` stops
     * unrelated writes that yield the same key from recombining the state.
     */
    private val selectorKey =
        storage.core.appStatePreferenceQueries.observeState(
            FENTATRO_SELECTED_ACCOUNT_STATE_KEY
        )
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
            .map { stateValue ->
                FentatroSelectedAccount.from(stateValue = stateValue).key
            }
            .distinctUntilChanged()
    /**
     * Combines local state, the session and the saved selector. With WhileSubscribed(5_000) the
     * upstream stays alive 5 seconds after the last subscriber, so brief reconfigurations do not
     * restart it.
     */
    val state: StateFlow<FentatroUiState> = combine(
        _state,
        tokenStore.session,
        selectorKey
    ) { current, session, selectedKey ->
        val availableOptions = buildAvailableAccountOptions(
            session = session,
            activeSessions = tokenStore.activeAccounts.value
        )
        val resolvedSelectorKey = resolvedFentatroSelectorKey(
            savedKey = selectedKey,
            session = session,
            availableOptions = availableOptions
        )
        // An account key that is not among the available options is dropped, and the resolved
        // selector key is used instead.
        val accountKey = resolvedAccountKeyForSelectorKey(
            selectorKey = resolvedSelectorKey,
            currentAccountKey = current.accountKey,
            session = session
        )?.takeIf { it in availableOptions.map(FentatroAccountOption::key) }
        val repositoryKey = accountKey ?: resolvedSelectorKey
        val activeRepositoryKey = activeAccountKeys.contains(repositoryKey)
        val storedReminderAccountExists =
            storedReminderAccountKeys.contains(repositoryKey)
        val storedNoteAccountExists =
            storedNoteAccountKeys.contains(repositoryKey)
        val storedTaskAccountExists =
            storedTaskAccountKeys.contains(repositoryKey)
        // For the current-account key, stored reminders count only if some stored reminder account
        // is a device-local alias.
        val repositoryReminderAccountExists =
            repositoryKey != FentatroSelectedAccount.CurrentAccountKey ||
                storedReminderAccountKeys.any(::isDeviceLocalAccountAlias)
        val hasSelectedReminders = activeRepositoryKey &&
            storedReminderAccountExists &&
            repositoryReminderAccountExists
        val hasSelectedNotes = activeRepositoryKey && storedNoteAccountExists
        val hasSelectedTasks = activeRepositoryKey && storedTaskAccountExists
        // Needs a parsable server URL and an account id equal to the key ignoring case.
        val hasSelectedBackend = activeRepositoryKey &&
            session.activeAccounts.any { account ->
                account.serverUrl.notesFlowServerBaseUrlOrNull() != null &&
                    (
                        account.accountId == repositoryKey ||
                            account.accountId.equals(
                                repositoryKey,
                                ignoreCase = true
                            )
                    )
            }
        val hasAccountData = hasSelectedNotes || hasSelectedTasks
        val canBrowseStoredReminders =
            repositoryKey != FentatroSelectedAccount.CurrentAccountKey ||
                activeRepositoryKey ||
                storedReminderAccountKeys.isNotEmpty()
        val canBrowseStoredAccountData =
            activeRepositoryKey || hasSelectedReminders || hasSelectedNotes || hasSelectedTasks
        val storedReminders = if (canBrowseStoredReminders) {
            reminderStoredItems(
                dashboard = current.dashboard,
                items = storedReminderBrowserItems,
                selectedAccountKey = repositoryKey,
                localOnly = activeRepositoryKey != true,
                showReminders = hasSelectedReminders
            )
        } else {
            emptyList()
        }
        val storedNotes = if (canBrowseStoredAccountData) {
            rememberStoredAccountItems(
                items = current.notes,
                entities = storedNoteEntities,
                selectedAccountKey = repositoryKey,
                localOnly = activeRepositoryKey != true,
                hasAggregateContext = hasAccountData,
                keyOf = {
                    note ->
                    note.folderKey to note.id
                },
                accountOf = NoteEntity::accountId
            )
        } else {
            emptyList()
        }
        val storedTasks = if (canBrowseStoredAccountData) {
            rememberStoredAccountItems(
                items = current.tasks,
                entities = storedTaskEntities,
                selectedAccountKey = repositoryKey,
                localOnly = activeRepositoryKey != true,
                hasAggregateContext = hasAccountData,
                keyOf = {
                    task ->
                    task.listKey to task.id
                },
                accountOf = TaskEntity::accountId
            )
        } else {
            emptyList()
        }
        // Task lists are also remembered when stored tasks exist, so that lists referenced by
        // those tasks stay available.
        val storedTaskLists = if (canBrowseStoredAccountData || storedTasks.isNotEmpty()) {
            rememberStoredTaskListItems(
                items = current.taskLists,
                entities = storedTaskListEntities,
                selectedAccountKey = repositoryKey,
                localOnly = activeRepositoryKey != true,
                hasAggregateContext = hasAccountData,
                rememberedListKeys = storedTasks.mapTo(
                    mutableSetOf()
                ) { task ->
                    task.listKey
                }
            )
        } else {
            emptyList()
        }
        val showDashboardViews = activeRepositoryKey ||
            canApplyDeviceLocalDashboard(repositoryKey, hasAggregateContext = hasAccountData)
        // An active repository uses live state. Otherwise, or when live state is null, stored
        // items fill in.
        current.copy(
            accountKey = accountKey,
            dashboard = if (showDashboardViews) current.dashboard else null,
            activities = if (showDashboardViews) current.activities else null,
            reminders = (if (activeRepositoryKey) current.reminders else null) ?: storedReminders,
            notes = (if (activeRepositoryKey) current.notes else null) ?: storedNotes,
            tasks = (if (activeRepositoryKey) current.tasks else null) ?: storedTasks,
            taskLists = (if (activeRepositoryKey) current.taskLists else null) ?: storedTaskLists,
            accountOptions = availableOptions,
            selectedAccountKey = resolvedSelectorKey,
            hasCurrentAccountData = hasAccountData,
            isAuthenticated = availableOptions.size > 1 ||
                session.isUsable ||
                session.refreshToken?.isNotBlank() == true
        )
    }
        .flowOn(Dispatchers.IO)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = FentatroUiState()
        )
    /**
     * Serializes news refreshes so that only one loads at a time and cache checks see the latest
     * result.
     */
    private val newsMutex = Mutex()

    // Refreshes the news feed for the given request under the news lock: reuses a fresh
    // feed (younger than 15 minutes) unless forced, otherwise loads a new one and publishes
    // the outcome only while the request still owns the UI state.
    private suspend fun refreshNewsInternal(
        force: Boolean,
        requestGeneration: Long,
        requestKey: Pair<String, List<String>>
    ) {
        // Checked before taking the lock so a stale or hidden request does not queue behind a
        // running refresh.
        if (!isNewsWidgetVisible() || !isCurrentNewsRequest(requestGeneration, requestKey)) {
            return
        }
        newsMutex.withLock {
            // Checked again under the lock, because another refresh may have run while this one
            // waited and changed the account, interests or generation.
            if (!isNewsWidgetVisible() || !isCurrentNewsRequest(requestGeneration, requestKey)) {
                return
            }
            val snapshot = _state.value
            val selectedKeys = sanitizeNewsInterestKeys(snapshot.interests)
            val capturedAccountKey = snapshot.accountKey
            val currentRequestKey = capturedAccountKey to selectedKeys
            // The request only proceeds if its key still equals the current account plus the
            // sanitized interests. Any change since the request was made makes it stale.
            if (requestKey != currentRequestKey) return
            val currentSnapshot = snapshot.news
            val now = System.currentTimeMillis()
            // 900_000 ms is 15 minutes. The `now >=` check means a snapshot stamped in the future,
            // for example after a clock change, counts as stale rather than fresh forever.
            val cacheFresh = currentSnapshot != null &&
                currentSnapshot.requestedInterests == selectedKeys &&
                now >= currentSnapshot.receivedAtMillis &&
                now - currentSnapshot.receivedAtMillis < 900_000L
            if (!force && cacheFresh) return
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
            // Without an access token there is nothing to load, so the feed is cleared silently
            // rather than shown as failed.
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
            // A null result from the alias lookup counts as no match, as does a null captured
            // account key.
            val accountMatchesSession = tokenStore.withMatchingActiveAccountAliases(session) { aliases ->
                capturedAccountKey != null && capturedAccountKey in aliases
            } == true
            if (!accountMatchesSession || !isCurrentNewsRequest(requestGeneration, requestKey)) {
                return
            }
            // A repository cache hit is shown at once. If it is also within the 15-minute window
            // and the refresh is not forced, no network load follows. Otherwise it stays visible
            // while loading.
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
                val cacheReturnedFresh = now >= cached.receivedAtMillis &&
                    now - cached.receivedAtMillis < 900_000L
                if (!force && cacheReturnedFresh) return
            }
            // The loading flag is set only if this request still owns the account and interests.
            // The re-read below detects whether that guard applied.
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
            val latest = _state.value
            // A false `newsLoading` here means the guarded update above did not apply, or another
            // writer cleared it. Either way this request no longer owns the loading state and must
            // not fetch.
            if (
                !isCurrentNewsRequest(requestGeneration, requestKey) ||
                latest.accountKey != capturedAccountKey ||
                sanitizeNewsInterestKeys(latest.interests) != selectedKeys ||
                !latest.newsLoading
            ) {
                return
            }
            // Captured for the finally block, which compares against the key that set
            // `newsLoading`, not whatever state holds later.
            val loadingKey = capturedAccountKey to selectedKeys
            try {
                // Partial results are published as they arrive, each re-checked against the
                // session's current aliases so a switched account never sees another account's
                // feed.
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
                        // Interests changed during the load: the result belongs to the old
                        // selection, so it is dropped and only the loading flag cleared.
                        if (currentInterests != selectedKeys) {
                            return@update current.copy(newsLoading = false)
                        }
                        when (result) {
                            is NewsFeedResult.Success -> {
                                val existing = current.news
                                // A search-fallback result does not overwrite a structured digest
                                // already shown for the same interests.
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
                // Runs after success, failure or an exception from `refresh`. When a branch above
                // already cleared `newsLoading`, this is a no-op. Otherwise it clears the flag and
                // sets a generic error, unless an error is already present.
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
}
