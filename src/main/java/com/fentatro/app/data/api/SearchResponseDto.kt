/*
 * Holds a list of search results, defaulting to an empty list.
 */
package com.fentatro.app.data.api

data class SearchResponseDto(
    val results: List<SearchResultDto> = emptyList(),
)
