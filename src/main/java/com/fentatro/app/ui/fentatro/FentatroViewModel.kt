package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.agent.AgentEventType
import com.fentatro.app.data.agent.AgentSource
import com.fentatro.app.data.prefs.AgentPreferences
import com.fentatro.app.data.weather.WeatherSnapshot
import com.fentatro.app.domain.health.HealthSnapshot
import java.io.IOException
import retrofit2.HttpException

/**
 * Both must match, so a response from an older generation is rejected even if the same account is
 * active again.
 */
internal fun isCurrentFentatroAccountRequest(
    owner: FentatroAccountRequestOwner,
    currentGeneration: Long,
    currentAccountKey: String?,
): Boolean = owner.generation == currentGeneration && owner.accountKey == currentAccountKey

/**
 * Resets every per-account field so nothing from the previous account stays visible. Interests are
 * marked not loaded, and health access returns to CHECKING.
 */
internal fun FentatroUiState.clearedForAccountSwitch(): FentatroUiState =
    copy(
        baseLoading = true,
        baseError = null,
        accountKey = null,
        health = null,
        healthPermissionNeeded = false,
        weather = null,
        weatherLoading = false,
        weatherError = null,
        currency = null,
        currencyLoading = false,
        currencyError = null,
        agentInsights = null,
        agentInsightsLoading = false,
        agentInsightsError = null,
        news = null,
        newsInterests = emptyList(),
        newsInterestsLoaded = false,
        newsError = null,
        newsLoading = false,
        healthAccessState = HealthAccessState.CHECKING,
        healthSnapshot = HealthSnapshot(),
        appUpdate = null,
        appUpdateBusy = false,
        appUpdateNotice = null,
        revealSensitive = false,
    )

/**
 * Weather and currencies are cleared whenever they are refetched, so stale values are not shown
 * meanwhile. Insights refresh only on the first snapshot. Example: a city change with weather and
 * currency present refreshes and clears only weather, plus news or workspace if missing.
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
        refreshAgentWorkspace = shouldRefreshAgentWorkspace(
            hasWorkspace = hasWorkspace,
            workspaceInputsChanged = workspaceChanged || userNameChanged,
            integrationsChanged = integrationsChanged,
        ),
        refreshWeather = cityChanged || !hasWeather,
        refreshCurrencies = firstSnapshot || !hasCurrency,
        refreshNews = firstSnapshot || interestsChanged || !hasNews,
        refreshHealth = firstSnapshot || integrationsChanged,
        refreshAgentInsights = firstSnapshot,
        clearWeather = cityChanged || !hasWeather,
        clearCurrencies = firstSnapshot || !hasCurrency,
    )

internal fun shouldPollFentatroScreen(isActive: Boolean): Boolean = isActive

internal fun shouldRefreshAgentWorkspace(
    hasWorkspace: Boolean,
    workspaceInputsChanged: Boolean,
    integrationsChanged: Boolean,
): Boolean = !hasWorkspace || workspaceInputsChanged || integrationsChanged

/**
 * Null means nothing runs. Pending work is kept as is when the last refresh is fresh. Otherwise it
 * is merged into a full refresh. With no pending work, a stale refresh yields All.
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
    refreshIsFresh -> null
    else -> FentatroRefreshPlan.All
}

/**
 * Surrounding spaces and case are ignored, so " Moscow" matches "moscow".
 */
internal fun isCurrentWeatherRequest(requestedCity: String, activeCity: String): Boolean =
    requestedCity.trim().equals(activeCity.trim(), ignoreCase = true)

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
 * Only these fields count as workspace inputs; other preference changes do not trigger a workspace
 * refresh.
 */
private fun AgentPreferences.workspaceSignature(): List<Any> = listOf(
    setupCompleted,
    communicationStyle,
    automationLevel,
    scenario,
)

private fun Throwable.agentActionUserMessage(): String = when (this) {
    is IOException -> "Нет соединения с интернетом"
    is HttpException -> when (code()) {
        // A 400 is reported as an action that is no longer available.
        400 -> "Действие уже недоступно — обновляю ленту"
        401 -> "Сессия истекла. Войдите снова"
        403 -> "Нет доступа к этой карточке"
        404 -> "Карточка больше не найдена"
        else -> "Не удалось выполнить действие"
    }
    else -> "Не удалось выполнить действие"
}

internal fun weatherDetailsContext(weather: WeatherSnapshot): AgentChatContext {
    // A missing probability is shown as text instead of "null%".
    val precipitation = weather.precipitationProbability?.let { "$it%" } ?: "нет данных"
    val prompt = "Проверь актуальную погоду в интернете и дай подробный прогноз на сегодня для города ${weather.city}. " +
        "Сейчас ${weather.temperatureC} °C, ${weather.summary.lowercase()}; ожидается от ${weather.minimumC} " +
        "до ${weather.maximumC} °C; вероятность осадков $precipitation. Оформи ответ компактно и красиво: " +
        "сначала сводка, затем прогноз по частям дня, ощущаемая температура, ветер, осадки и короткий практический совет."
    // Lowercasing maps one city in any letter case to the same thread.
    val threadId = "weather-${weather.city.lowercase()}"
    return AgentChatContext(
        sourceThreadId = threadId,
        sourceType = AgentSource.SYSTEM,
        sourceKind = AgentEventType.RECOMMENDATION,
        sourceTitle = "Погода в ${weather.city}",
        sourcePreview = "${weather.temperatureC}° · ${weather.summary}",
        facts = mapOf("city" to weather.city, "temperature" to "${weather.temperatureC}", "forecast_source" to "internet"),
        suggestions = listOf("Прогноз по часам", "Что надеть", "Осадки"),
        prefill = prompt,
        openKeyboard = true,
    )
}
