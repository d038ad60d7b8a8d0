/*
 * Turns each profile, preferences and account snapshot into a UI state update plus a refresh plan.
 * It normalises the input (trimmed name and city, sanitised interests) and compares it with the
 * state held before the update to decide what changed. An account switch bumps the view model's
 * generation counters, cancels the news jobs and wipes account-scoped state. The state update
 * keeps cached weather and news only while their inputs are unchanged. The plan built from the
 * comparison is then handed to enqueueAutomaticRefresh.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.news.sanitizeNewsInterestKeys
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AgentInputCollector(
    private val viewModel: FentatroViewModel,
) : FlowCollector<AgentInputSnapshot> {
    override suspend fun emit(value: AgentInputSnapshot) {
        val name = value.profile.name.trim()
        val city = value.profile.city.trim()
        val interests = sanitizeNewsInterestKeys(value.profile.interests)
        val preferences = value.preferences
        // The state is read once here, so every comparison below and the refresh plan see the same
        // pre-update values.
        val previousState = viewModel._state.value
        val accountChanged = previousState.accountKey != value.accountKey
        val cityUnchanged = previousState.city == city
        val interestsUnchanged = previousState.interests == interests
        // A new account counts as a first snapshot even when preferences already exist, so the
        // plan treats it like a fresh start.
        val preferencesMissing = previousState.preferences == null || accountChanged
        val refreshPlan = agentInputRefreshPlan(
            firstSnapshot = preferencesMissing,
            userNameChanged = previousState.userName != name,
            cityChanged = !cityUnchanged,
            workspaceChanged =
                    previousState.preferences?.workspaceSignature() != preferences.workspaceSignature(),
            integrationsChanged =
                    previousState.preferences?.connectedServices != preferences.connectedServices,
            hasWorkspace = previousState.workspace != null && !accountChanged,
            hasWeather = previousState.weather != null && !accountChanged,
            hasCurrency = previousState.currency != null,
            interestsChanged = !interestsUnchanged,
            hasNews = previousState.news != null && !accountChanged,
        )
        // Counters change and news jobs are cancelled before the state update, so no news job
        // started for the previous account stays referenced by the view model.
        if (accountChanged) {
            viewModel.accountGeneration += 1L
            viewModel.newsRefreshGeneration += 1L
            viewModel.newsInterestSaveGeneration += 1L
            viewModel.newsRefreshJob?.cancel()
            viewModel.newsRefreshJob = null
            viewModel.activeNewsRequestKey = null
            viewModel.newsArticleJob?.cancel()
            viewModel.newsArticleJob = null
        }
        viewModel._state.update { current ->
            val scoped = if (accountChanged) current.clearedForAccountSwitch() else current
            // Example: " Paris " trims to "Paris". If the previous city was "Paris" on the same
            // account, weather is kept; if the account differs, it is cleared.
            val scopedCity = cityUnchanged && !accountChanged
            val scopedInterests =
                    interestsUnchanged && !accountChanged
            scoped.copy(
                userName = name,
                preferences = value.preferences,
                city = city,
                interests = interests,
                accountKey = value.accountKey,
                coachMarksCompleted = value.accountKey
                    ?.takeIf(viewModel.latestCoachMarksProgress.accountKeys::contains)
                    ?.let { viewModel.latestCoachMarksProgress.completed },
                weather = if (scopedCity) scoped.weather else null,
                weatherError = if (scopedCity) scoped.weatherError else null,
                news = scoped.news?.takeIf {
                    // News is compared with the new sanitised interests, not the old ones, so
                    // results fetched for a different interest set are dropped.
                    !accountChanged && it.requestedInterests == interests
                },
                newsLoading = scoped.newsLoading && !accountChanged && scopedInterests,
                newsError = scoped.newsError.takeIf { !accountChanged && scopedInterests },
                newsArticle = scoped.newsArticle.takeIf { !accountChanged },
            )
        }
        // The plan is enqueued only after the new state is written.
        viewModel.enqueueAutomaticRefresh(refreshPlan)
    }
}
