/*
 * Queries the remote API for sessions and maps each row into a SearchResult paired with its raw
 * snippet. Any exception thrown by the call or the mapping becomes a failed Result.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.api.SearchResultDto
import com.fentatro.app.domain.models.SearchResult

suspend fun ChatRepository.searchRemoteSessions(
    cleanQuery: String,
): Result<List<Pair<SearchResult, String>>> = runCatching {
    api.searchSessions(cleanQuery).results.map { row: SearchResultDto ->
        val snippet = row.snippet.orEmpty()
        SearchResult(
            sessionId   = row.sessionId,
            title       = row.title ?: "Чат",
            snippet     = chatFeatureRemoteSearchPreview(row.matchedRole, snippet),
            matchedRole = row.matchedRole ?: "",
            createdAt   = row.createdAt?.let { toEpochMillis(it) } ?: System.currentTimeMillis(),
        ) to snippet
    }
}
