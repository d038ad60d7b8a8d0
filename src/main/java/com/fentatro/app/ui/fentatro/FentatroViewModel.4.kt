package com.fentatro.app.ui.fentatro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.agent.AgentRepository
import com.fentatro.app.data.news.NewsArticleRepository
import com.fentatro.app.data.news.NewsArticleResult
import com.fentatro.app.data.news.NewsFeedStory
import com.fentatro.app.data.news.sanitizeNewsInterestKeys
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FentatroViewModel(
    private val repository: AgentRepository,
    private val newsArticleRepository: NewsArticleRepository
) : ViewModel() {
    @Volatile
    private var accountGeneration = 0L
    private var newsRefreshGeneration = 0L
    private var activeNewsRequestKey: Pair<String, List<String>>? = null
    private var newsRefreshJob: Job? = null
    private var newsArticleJob: Job? = null
    @Volatile
    private var automaticRefreshActive = false
    private var lastAutomaticRefreshNanos: Long? = null
    private val _state = MutableStateFlow(FentatroUiState())
    private val automaticRefreshStateMutex = Mutex()
    private var pendingAutomaticRefresh = FentatroRefreshPlan.none

    private suspend fun claimNextAutomaticRefresh(): FentatroRefreshPlan? =
        automaticRefreshStateMutex.withLock {
            val now = System.nanoTime()
            val rateLimited = lastAutomaticRefreshNanos?.let { now - it }
                ?.let { elapsedNanos -> elapsedNanos >= 0L && elapsedNanos < AutomaticRefreshCooldownNanos } == true
            val plan = nextAutomaticFentatroRefreshPlan(
                refreshActive = automaticRefreshActive,
                hasState = _state.value.preferences != null,
                pendingPlan = pendingAutomaticRefresh,
                rateLimited = rateLimited
            ) ?: return@withLock null
            // The pending plan is cleared only when it carried work, and the timestamp is stamped
            // on every claimed plan, so any claimed refresh restarts the cooldown.
            if (pendingAutomaticRefresh.hasWork) pendingAutomaticRefresh = FentatroRefreshPlan.none
            lastAutomaticRefreshNanos = now
            plan
        }

    private suspend fun refresh(plan: FentatroRefreshPlan) {
        // coroutineScope returns only after every child launched by refreshPlan has completed.
        coroutineScope { refreshPlan(plan, owner = this@FentatroViewModel) }
    }

    fun refreshNews(force: Boolean = true) {
        scheduleNewsRefresh(force)
    }

    fun openNewsArticle(story: NewsFeedStory) {
        val owner = currentAccountOwner()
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
                // Drops a late result when the reader has since switched to another story with a
                // different URL.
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

    fun retryNewsArticle() {
        // Reopening the same story cancels any in-flight load and starts a fresh one.
        _state.value.newsArticle?.story?.let(::openNewsArticle)
    }

    fun closeNewsArticle() {
        newsArticleJob?.cancel()
        newsArticleJob = null
        _state.update { it.copy(newsArticle = null) }
    }

    private fun scheduleNewsRefresh(force: Boolean, replaceActive: Boolean = false) {
        if (!isNewsWidgetVisible()) return
        val state = _state.value
        val requestKey = state.accountKey to sanitizeNewsInterestKeys(state.interests)
        val activeJob = newsRefreshJob
        val restartBecauseInputsChanged = activeJob?.isActive == true &&
            activeNewsRequestKey != requestKey
        // An active job for the same account and interests is left running unless replacement is
        // requested.
        if (activeJob != null && activeJob.isActive && !replaceActive && !restartBecauseInputsChanged) return
        if (replaceActive || restartBecauseInputsChanged) activeJob?.cancel()
        // Each launch gets a new generation, so an older job's finally block cannot clear the
        // tracking state of a newer one.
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
     * Both generation and key must match; a job relaunched with identical inputs still invalidates
     * the older one.
     */
    private fun isCurrentNewsRequest(
        generation: Long,
        requestKey: Pair<String, List<String>>
    ): Boolean = newsRefreshGeneration == generation && activeNewsRequestKey == requestKey

    private companion object {
        /**
         * 15_000_000_000 ns is 15 seconds between automatic refreshes.
         */
        const val AutomaticRefreshCooldownNanos = 15_000_000_000L
    }

}
