/*
 * Holds the settings screen's profession and interest options and pure helpers that normalize
 * city, profession and theme input, check passive refresh age, pick which action feedback to show,
 * and use generation numbers to discard stale city searches.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.weather.CitySuggestion
import com.fentatro.app.ui.components.ActionFeedback
import com.fentatro.app.ui.components.ActionStateKind
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Fifteen seconds in nanoseconds.
 */
private const val PASSIVE_REFRESH_MAX_AGE_NANOS = 15_000_000_000L

/** A profession the profile can pick; [id] is what the brief settings store. */
data class ProfileProfessionOption(
    val id: String,
    val label: String,
    val description: String,
)

val ProfileProfessionOptions = listOf(
    ProfileProfessionOption(
        id = "base",
        label = "Личное",
        description = "Повседневные задачи и личные дела",
    ),
    ProfileProfessionOption(
        id = "founder",
        label = "Предприниматель",
        description = "Проекты, команда и решения",
    ),
    ProfileProfessionOption(
        id = "marketer",
        label = "Маркетинг",
        description = "Контент, аудитория и продвижение",
    ),
)

internal val ProfileInterestKeys = setOf(
    "food",
    "travel",
    "work",
    "health",
    "finance",
    "education",
    "family",
    "fun",
    "politics",
)

/**
 * With a limit of 15 s, a refresh 10 s ago is fresh and one 20 s ago is stale; a null time or a
 * negative age is stale too.
 */
internal fun isPassiveRefreshFresh(lastRefreshNanos: Long?, nowNanos: Long): Boolean {
    if (lastRefreshNanos == null) return false
    val ageNanos = nowNanos - lastRefreshNanos
    return ageNanos in 0 until PASSIVE_REFRESH_MAX_AGE_NANOS
}

/**
 * Error and offline feedback wins over loading, which wins over the rest; within each tier the
 * last item is chosen, and an empty collection gives null.
 */
fun selectVisibleSettingsActionFeedback(feedback: Collection<ActionFeedback>): ActionFeedback? =
    feedback.lastOrNull { it.kind == ActionStateKind.Error || it.kind == ActionStateKind.Offline }
        ?: feedback.lastOrNull { it.kind == ActionStateKind.Loading }
        ?: feedback.lastOrNull()

fun citySuggestionResultForGeneration(
    requestGeneration: Long,
    activeGeneration: Long,
    result: Result<List<CitySuggestion>>,
): Result<List<CitySuggestion>>? {
    // Cancellation is rethrown rather than returned, so the caller's runCatching does not turn it
    // into an error state.
    result.exceptionOrNull()?.takeIf { it is CancellationException }?.let { throw it }
    return result.takeIf { isCurrentCitySuggestionRequest(requestGeneration, activeGeneration) }
}

/**
 * Null or unknown ids fall back to "base".
 */
fun normalizeProfileProfession(value: String?): String =
    value?.takeIf { id -> ProfileProfessionOptions.any { it.id == id } } ?: "base"

/**
 * For example, "  New   York " becomes "New York", then it is cut to 64 characters.
 */
fun normalizeProfileCity(value: String): String =
    value.trim()
        .replace(Regex("\\s+"), " ")
        .take(64)

/**
 * Each theme is trimmed, has its whitespace collapsed and is cut to 48 characters before blanks
 * are removed; duplicates are matched ignoring case and keep their first spelling, and at most 9
 * remain.
 */
fun normalizeProfileThemes(values: List<String>?): List<String> =
    (values.orEmpty())
        .map { it.trim().replace(Regex("\\s+"), " ").take(48) }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase(Locale.ROOT) }
        .take(9)

fun isCurrentCitySuggestionRequest(requestGeneration: Long, activeGeneration: Long): Boolean =
    requestGeneration == activeGeneration
