/*
 * Sorts by a wrapped comparator and falls back to createdAt ascending only when that comparator
 * reports a tie.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.domain.models.SearchResult

class ThenAscendingByCreatedAt<T>(
    private val previous: Comparator<Pair<T, SearchResult>>,
) : Comparator<Pair<T, SearchResult>> {
    override fun compare(
        a: Pair<T, SearchResult>,
        b: Pair<T, SearchResult>,
    ): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // For example, createdAt 100 against 200 gives a negative result, so a sorts first.
        return compareValues(a.second.createdAt, b.second.createdAt)
    }
}
