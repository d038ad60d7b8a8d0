/*
 * Adapts a per-result content type function to the index-based lookup a lazy list uses.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.SearchResult

internal class SearchResultsContentType(
    private val contentType: (SearchResult) -> Any?,
    private val items: List<SearchResult>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
