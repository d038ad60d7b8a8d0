package com.fentatro.app.ui.fentatro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FentatroViewModel(
    private val tokenStore: TokenStore
) : ViewModel() {
    private companion object

    private val mutableState = MutableStateFlow(FentatroUiState(refreshing = true))
    val state: StateFlow<FentatroUiState> = mutableState

    /**
     * Volatile because enqueue callers read this flag without holding either mutex.
     */
    @Volatile
    private var automaticRefreshActive: Boolean = false

    private var pendingAutomaticRefresh = FentatroRefreshPlan.None
    private var lastAutomaticRefreshNanos: Long? = null

    private val automaticRefreshStateMutex = Mutex()
    private val automaticRefreshDrainMutex = Mutex()

    /**
     * Returns the current session only while [owner] is still the current account owner,
     * the session has an access token and its active account aliases match the owner.
     */
    private suspend fun activeSessionForOwner(owner: FentatroAccountRequestOwner): AuthSessionSnapshot? {
        if (!isCurrentAccountOwner(owner)) return null
        val snapshot = tokenStore.currentSession()
        if (snapshot.accessToken.isNullOrBlank()) return null
        val matches = tokenStore.withMatchingActiveAccountAliases(snapshot) { aliases ->
            owner.matches(aliases)
        }
        // The owner is checked again because it can change while the alias check suspends; a stale
        // owner gets null rather than another account's session.
        return if (matches == true && isCurrentAccountOwner(owner)) snapshot else null
    }

    /** Waits for a settled state, then drains queued automatic refreshes every [intervalMillis] until cancelled. */
    suspend fun pollWhileVisible(intervalMillis: Long = 60_000) {
        automaticRefreshActive = true
        try {
            // Waits until the first load has settled and is not refreshing, so the first drain
            // never overlaps the initial load.
            state.first { currentState ->
                currentState.hasSettledLoad && !currentState.refreshing
            }
            requestAutomaticRefreshDrain()
            while (coroutineContext.isActive) {
                delay(intervalMillis)
                requestAutomaticRefreshDrain()
            }
        } finally {
            // Once polling stops, enqueued plans are still merged but no longer start a drain
            // until polling resumes.
            automaticRefreshActive = false
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Stamping the time and clearing the pending plan first lets this full refresh absorb
            // any queued automatic work.
            markAutomaticRefreshStarted()
            coroutineScope {
                val accountOwner = currentAccountRequestOwner()?.takeUnless { owner ->
                    owner.hasDifferentActiveSessionOwnerInCurrentProcess()
                }
                val syncCredential = accountOwner?.let { owner ->
                    remoteSyncCredential(TaskRefreshRequestKind.FULL_READ, owner)
                }
                // Missing local data is cleared only after a full remote fetch, so an offline or
                // signed-out refresh keeps the cache.
                val fullRemoteFetch = accountOwner != null && syncCredential != null
                if (accountOwner != null && syncCredential != null) {
                    // Remote lists are fetched only when the credential covers every active alias;
                    // otherwise only locally cached lists are refreshed below.
                    val currentTaskListIds = if (accountOwner.tokenStore.isEveryActiveAccountAliasFor(syncCredential)) {
                        taskListsRemote.getTaskLists(syncCredential)
                    } else {
                        emptyList()
                    }
                    // Caching the remote lists first means the union below also covers lists known
                    // only locally, deduplicated by id.
                    taskDao.cacheTaskLists(currentTaskListIds)
                    (currentTaskListIds + taskDao.getTaskLists()).distinctBy { list -> list.id }.forEach { list ->
                        val listTasks = taskRoutesFromClient(
                            tasksRemote.getTasks(
                                accessToken = syncCredential,
                                taskListId = list.id,
                                updatedMin = null,
                                showCompleted = true,
                                showHidden = true
                            )
                        ).map { route -> route.task }
                        taskDao.cacheTaskList(list)
                        taskDao.cacheTasks(listTasks)
                    }
                    taskListIds = taskDao.getTaskLists().map { list -> list.id }.distinct().sorted()
                    tasks = taskDao.getTasks()
                    items = withContext(Dispatchers.Default) {
                        this@FentatroViewModel.taskItems()
                    }
                    when (val eventsResult = googleCalendarRemote.getCalendarEvents(syncCredential, calendarUpdatedMin = null)) {
                        is CalendarEventsResult.Success -> {
                            val syncedTimeZone = eventsResult.value.defaultTimeZone?.let(CalendarDateTimeResolver::normalizeTimeZoneId)
                            calendarTimeZoneId = syncedTimeZone?.getOrElse {
                                taskDao.cacheAuthoritativeCalendarEndDates(eventsResult.value.events)
                                calendarSyncWarning = null
                                calendarEvents = eventsResult.value.events
                                refreshCalendarFromLocalCache(accountOwner)
                            }
                        }
                        CalendarEventsResult.ScopeRequired -> {
                            taskDao.clearAuthoritativeCalendarEndDates()
                            clearCachedCalendarEvents()
                        }
                        is CalendarEventsResult.Failure -> {
                            showCalendarSyncWarning(eventsResult.message)
                        }
                    }
                    apiError = null
                    calendarError = null
                }
                refreshLocalCaches(
                    clearMissingData = fullRemoteFetch,
                    allowCalendarEventMetadataNoOp = accountOwner == null
                )
                // Reminders are synchronized only if the account owner is still current after all
                // the fetching.
                if (accountOwner != null && syncCredential != null && isCurrentAccountOwner(accountOwner)) {
                    tasksService.synchronizeDueTaskReminders(syncCredential)
                    calendarService.synchronizeReminders(syncCredential)
                }
                lastAutomaticRefreshNanos = System.nanoTime()
            }
        }
    }

    private suspend fun markAutomaticRefreshStarted() {
        automaticRefreshStateMutex.withLock {
            lastAutomaticRefreshNanos = System.nanoTime()
            pendingAutomaticRefresh = FentatroRefreshPlan.None
        }
    }

    internal suspend fun enqueueAutomaticRefresh(plan: FentatroRefreshPlan) {
        // Plans with no work are dropped without taking the lock or starting a drain.
        if (!plan.hasWork) return
        automaticRefreshStateMutex.withLock {
            // Merging collapses several requests into one pending plan.
            pendingAutomaticRefresh = pendingAutomaticRefresh.merge(plan)
        }
        // A hidden screen records the accepted request above; foreground scheduling resumes it.
        if (automaticRefreshActive) {
            requestAutomaticRefreshDrain()
        }
    }

    private fun requestAutomaticRefreshDrain() {
        viewModelScope.launch {
            // Only one drain runs at a time; a later drain waits here and returns once nothing is
            // pending.
            automaticRefreshDrainMutex.withLock {
                while (true) {
                    // Claims until nothing is pending, so plans merged in during a refresh are
                    // handled by the same drain.
                    refresh(claimNextAutomaticRefresh() ?: return@withLock)
                }
            }
        }
    }

}
