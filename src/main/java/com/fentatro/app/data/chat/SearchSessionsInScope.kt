/*
 * Runs session search in a new coroutine scope, so its parallel lookups complete or cancel
 * together.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.domain.models.SearchResult
import kotlinx.coroutines.coroutineScope

internal suspend fun ChatRepository.searchSessionsInScope(query: String): List<SearchResult> = coroutineScope {
    searchSessionsWork(query, this@searchSessionsInScope)
}
