package com.fentatro.app.ui.settings

import com.fentatro.app.data.weather.CitySuggestion

/** State for the city autocomplete; the screen renders what's in [suggestions]. */
data class CitySuggestionState(
    val query: String = "",
    val suggestions: List<CitySuggestion> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null
)
