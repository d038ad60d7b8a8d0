/*
 * Builds the row for the search result at a lazy list index and makes a click open that result's
 * session.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fentatro.app.domain.models.SearchResult

internal class SearchResultItem(
    private val items: List<SearchResult>,
    private val onOpen: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        SearchResultRow(
            result = result,
            onClick = remember(onOpen, result) { { onOpen(result.sessionId) } }
        )
    }
}
