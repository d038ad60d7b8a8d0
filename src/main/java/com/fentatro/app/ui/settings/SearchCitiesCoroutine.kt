/*
 * Looks up city suggestions after a pause and publishes a loading state, then suggestions or an
 * error, dropping any result whose generation no longer matches.
 */
package com.fentatro.app.ui.settings

import kotlinx.coroutines.delay

internal suspend fun SettingsViewModel.searchCitiesCoroutine(
    requestGeneration: Long,
    normalized: String,
) {
    // Debounce input before querying suggestions.
    delay(320L)
    // If the generation changed during the wait, a newer request owns the state, so this one stops
    // before querying.
    if (!isCurrentCitySuggestionRequest(requestGeneration, citySuggestionGeneration)) return
    _citySuggestions.value = CitySuggestionState(query = normalized, isLoading = true)
    val result = runCatching { weatherRepository.suggestCities(normalized) }
    // Read again after the call because a newer search may have started while it ran; a null from
    // the helper drops this result.
    val activeGeneration = citySuggestionGeneration
    citySuggestionResultForGeneration(
        requestGeneration = requestGeneration,
        activeGeneration = activeGeneration,
        result = result,
    )?.onSuccess { suggestions ->
        _citySuggestions.value = CitySuggestionState(
            query = normalized,
            suggestions = suggestions,
        )
    }?.onFailure { error ->
        _citySuggestions.value = CitySuggestionState(
            query = normalized,
            error = error.localizedMessage?.takeUnless { it.isBlank() }
                ?: "Не удалось загрузить подсказки",
        )
    }
}
