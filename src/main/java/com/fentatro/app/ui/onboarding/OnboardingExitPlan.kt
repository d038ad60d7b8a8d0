/*
 * Turns an onboarding exit request into a back-stack plan: a main tab route plus an optional
 * detail route. It also converts that plan to and from pieces that can be saved.
 * buildOnboardingExitBackStackPlan picks the routes, and toNavigationRoute renders a detail route
 * as a path with an encoded query. flattenOnboardingExitParameters and
 * restoreOnboardingExitDetailRoute carry parameters through an array of alternating name/value
 * strings, so a saved plan can be rebuilt.
 */
package com.fentatro.app.ui.onboarding

import com.fentatro.app.ui.chat.limitChatInput

private const val ALERTS_ROUTE = "alerts"
private const val APPEARANCE_ROUTE = "settings/appearance"
private const val CHAT_COMPOSER_ACTION_PARAMETER = "composerAction"
private const val CHAT_DETAILED_PARAMETER = "detailed"
private const val CHAT_DRAFT_PARAMETER = "draft"
private const val CHAT_WEB_SEARCH_PARAMETER = "webSearch"
private const val MAIN_CHAT_ROUTE = "main/chat"
private const val MAIN_HOME_ROUTE = "main/fentatro"
private const val MAIN_MORE_ROUTE = "main/more"
private const val MEDIA_ROUTE = "media"
private const val MEMORY_ROUTE = "memory"
private const val NEW_CHAT_ROUTE = "chat/new"
private const val SETTINGS_ROUTE = "settings"
private const val TONE_SETTINGS_ROUTE = "settings/tone"

/**
 * Names are inserted as they are, and only values pass through encode, in map iteration order. For
 * example, path chat/new with draft=hi and webSearch=true gives
 * chat/new?draft=encode(hi)&webSearch=true.
 */
internal fun OnboardingExitDetailRoute.toNavigationRoute(
    encode: (String) -> String
): String {
    if (parameters.isEmpty()) {
        return path
    }
    val query = parameters.entries.joinToString(separator = "&") { (name, value) ->
        "$name=${encode(value)}"
    }
    return "$path?$query"
}

/**
 * Null stays null, but an empty map becomes an empty array. For example, {draft=hi, detailed=true}
 * flattens to [draft, hi, detailed, true].
 */
internal fun flattenOnboardingExitParameters(
    parameters: Map<String, String>?
): Array<String>? = parameters
    ?.flatMap { (key, value) -> listOf(key, value) }
    ?.toTypedArray()

/**
 * Rebuilds a detail route from its path and flattened key/value pairs. An unpaired trailing
 * entry is dropped.
 */
internal fun restoreOnboardingExitDetailRoute(
    path: String?,
    flattenedParameters: Array<String>?
): OnboardingExitDetailRoute? = path?.let { routePath ->
    OnboardingExitDetailRoute(
        path = routePath,
        parameters = (flattenedParameters?.toList().orEmpty())
            .chunked(2)
            .filter { pair -> pair.size == 2 }
            .associate { (name, value) -> name to value }
    )
}

/**
 * A missing main route discards any saved detail data. A missing detail path yields a plan with no
 * detail route.
 */
internal fun restoreOnboardingExitBackStackPlan(
    mainRoute: String?,
    detailPath: String?,
    detailParameters: Array<String>?
): OnboardingExitBackStackPlan? = mainRoute?.let { route ->
    OnboardingExitBackStackPlan(
        mainRoute = route,
        detailRoute = restoreOnboardingExitDetailRoute(detailPath, detailParameters)
    )
}

/**
 * Maps the exit destination to a main route and an optional detail route on top of it.
 */
internal fun buildOnboardingExitBackStackPlan(
    request: OnboardingExitRequest
): OnboardingExitBackStackPlan = when (val destination = request.destination) {
    OnboardingExitDestination.Home -> OnboardingExitBackStackPlan(mainRoute = MAIN_HOME_ROUTE)
    is OnboardingExitDestination.Chat -> buildChatExitPlan(destination)
    // Each of these settings-style destinations puts its own screen as a detail route above the
    // More tab.
    OnboardingExitDestination.ToneSettings -> OnboardingExitBackStackPlan(
        mainRoute = MAIN_MORE_ROUTE,
        detailRoute = OnboardingExitDetailRoute(TONE_SETTINGS_ROUTE)
    )
    OnboardingExitDestination.Appearance -> OnboardingExitBackStackPlan(
        mainRoute = MAIN_MORE_ROUTE,
        detailRoute = OnboardingExitDetailRoute(APPEARANCE_ROUTE)
    )
    OnboardingExitDestination.Memory -> OnboardingExitBackStackPlan(
        mainRoute = MAIN_MORE_ROUTE,
        detailRoute = OnboardingExitDetailRoute(MEMORY_ROUTE)
    )
    OnboardingExitDestination.Media -> OnboardingExitBackStackPlan(
        mainRoute = MAIN_MORE_ROUTE,
        detailRoute = OnboardingExitDetailRoute(MEDIA_ROUTE)
    )
    OnboardingExitDestination.Alerts -> OnboardingExitBackStackPlan(
        mainRoute = MAIN_MORE_ROUTE,
        detailRoute = OnboardingExitDetailRoute(ALERTS_ROUTE)
    )
    OnboardingExitDestination.Settings -> OnboardingExitBackStackPlan(
        mainRoute = MAIN_MORE_ROUTE,
        detailRoute = OnboardingExitDetailRoute(SETTINGS_ROUTE)
    )
}

/**
 * Only parameters that carry information are kept: false flags and blank drafts are left out. When
 * none remain, the plan has no detail route. For example, a whitespace-only draft with only
 * detailed set gives chat/new with detailed=true over the chat tab.
 */
private fun buildChatExitPlan(
    destination: OnboardingExitDestination.Chat
): OnboardingExitBackStackPlan {
    val parameters = buildMap {
        // A null draft becomes empty and is dropped. The length limit is applied before the blank
        // check.
        val safeDraft = limitChatInput(destination.draft.orEmpty()).takeIf(String::isNotBlank)
        safeDraft?.let { put(CHAT_DRAFT_PARAMETER, it) }
        if (destination.webSearch) {
            put(CHAT_WEB_SEARCH_PARAMETER, "true")
        }
        if (destination.detailed) {
            put(CHAT_DETAILED_PARAMETER, "true")
        }
        destination.composerAction?.let { action ->
            put(CHAT_COMPOSER_ACTION_PARAMETER, action.name)
        }
    }
    return OnboardingExitBackStackPlan(
        mainRoute = MAIN_CHAT_ROUTE,
        detailRoute = parameters.takeIf(Map<String, String>::isNotEmpty)?.let { safeParameters ->
            OnboardingExitDetailRoute(NEW_CHAT_ROUTE, safeParameters)
        }
    )
}

/**
 * Accepts an ASCII letter followed by ASCII letters, digits or underscores. For example, draft_2
 * passes, while 2draft, web-search and the empty string fail.
 */
internal fun isSafeRouteParameterName(value: String): Boolean =
    value.isNotEmpty() &&
        value.first().isAsciiLetter() &&
        value.all { char -> char.isAsciiLetter() || char in '0'..'9' || char == '_' }

private fun Char.isAsciiLetter(): Boolean = this in 'A'..'Z' || this in 'a'..'z'
