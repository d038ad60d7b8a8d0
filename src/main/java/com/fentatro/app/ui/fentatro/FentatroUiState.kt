/*
 * Holds one immutable snapshot of a screen's state: user profile and preferences, then weather,
 * currency, news, calendar, health and mail data. Most feeds carry their own loading flag and
 * error text, so one failing or slow feed can be shown apart from the others. The defaults
 * describe the first frame: loading is true, while data stays null or empty and health access
 * starts at CHECKING. As a data class, each change is a new instance made with copy.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentWorkspace
import com.fentatro.app.data.currency.CurrencySnapshot
import com.fentatro.app.data.news.NewsFeedSnapshot
import com.fentatro.app.data.prefs.AgentPreferences
import com.fentatro.app.data.weather.WeatherSnapshot
import com.fentatro.app.domain.health.HealthSnapshot
import com.fentatro.app.domain.models.CalendarEvent
import com.fentatro.app.domain.models.CalendarSource
import com.fentatro.app.domain.models.MailStatus
import java.time.Instant

/**
 * Several fields are nullable where false or empty would also fit, such as coachMarksCompleted.
 * Null then marks a third state apart from true and false. busyEventIds is a Set, so marking the
 * same event twice keeps one entry.
 */
data class FentatroUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val userName: String = "",
    val preferences: AgentPreferences? = null,
    val workspace: AgentWorkspace? = null,
    val city: String = "",
    val interests: List<String> = emptyList(),
    val accountKey: String? = null,
    val coachMarksCompleted: Boolean? = null,
    val workspaceOwnerAccountKey: String? = null,
    val weather: WeatherSnapshot? = null,
    val weatherLoading: Boolean = false,
    val weatherError: String? = null,
    val currency: CurrencySnapshot? = null,
    val currencyLoading: Boolean = false,
    val currencyError: String? = null,
    val news: NewsFeedSnapshot? = null,
    val newsLoading: Boolean = false,
    val newsError: String? = null,
    val newsArticle: NewsArticleReaderState? = null,
    val calendarConnected: Boolean = false,
    val calendarEvents: List<CalendarEvent> = emptyList(),
    val calendarSources: List<CalendarSource> = emptyList(),
    val calendarLoading: Boolean = false,
    val healthAccessState: HealthAccessState = HealthAccessState.CHECKING,
    val healthSnapshot: HealthSnapshot = HealthSnapshot(),
    val healthLoading: Boolean = false,
    val errorMessage: String? = null,
    val lastSuccessfulRefresh: Instant? = null,
    val summaryExpanded: Boolean = false,
    val summaryViewedThisSession: Boolean = false,
    val mailStatus: MailStatus? = null,
    val busyEventIds: Set<String> = emptySet()
)
