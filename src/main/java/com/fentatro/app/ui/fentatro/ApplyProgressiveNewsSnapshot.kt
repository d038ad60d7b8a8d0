/*
 * Merges an intermediate news feed into the UI state while its refresh is still running. The state
 * is left as it is unless the request is still current, the state shows the requested account,
 * that account is in accountKeys and the sanitized interests still equal requestedInterests; a
 * null requestedAccountKey is always rejected. An accepted feed ends loading and clears any error.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.news.NewsFeedProvenance
import com.fentatro.app.data.news.NewsFeedSnapshot
import com.fentatro.app.data.news.sanitizeNewsInterestKeys
import kotlinx.coroutines.flow.update

internal fun applyProgressiveNewsSnapshot(
    model: FentatroViewModel,
    requestGeneration: Long,
    requestKey: Pair<String, List<String>>,
    requestedAccountKey: String?,
    requestedInterests: List<String>,
    progressiveSnapshot: NewsFeedSnapshot,
    accountKeys: Set<String>,
) {
    model._state.update { current ->
        if (
            !model.isCurrentNewsRequest(requestGeneration, requestKey) ||
            current.accountKey != requestedAccountKey ||
            requestedAccountKey == null ||
            requestedAccountKey !in accountKeys ||
            sanitizeNewsInterestKeys(current.interests) != requestedInterests
        ) {
            current
        } else {
            // A search fallback never replaces a structured digest already shown for the same interests.
            val keepCurrentNews =
                progressiveSnapshot.provenance == NewsFeedProvenance.SEARCH_FALLBACK &&
                    current.news?.provenance == NewsFeedProvenance.STRUCTURED_DIGEST &&
                    current.news?.requestedInterests == requestedInterests
            // When keepCurrentNews holds, the shown digest stays, but the loading flag and error
            // are still cleared.
            current.copy(
                newsLoading = false,
                news = if (keepCurrentNews) current.news else progressiveSnapshot,
                newsError = null,
            )
        }
    }
}
