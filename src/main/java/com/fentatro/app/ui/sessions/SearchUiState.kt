/*
 * Immutable snapshot of the search screen: query, results, loading flag and error message.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.SearchResult

data class SearchUiState(
    val query: String = "",
    val results: List<SearchResult> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
