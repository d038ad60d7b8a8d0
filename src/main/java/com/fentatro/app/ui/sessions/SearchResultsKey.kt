/*
 * Turns an index into a key from the search result stored there, so keys follow results rather
 * than positions.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.SearchResult

internal class SearchResultsKey(
    private val key: (SearchResult) -> Any,
    private val items: List<SearchResult>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
