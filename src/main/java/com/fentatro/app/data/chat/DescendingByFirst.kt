/*
 * Orders search-result pairs by their first element, descending, by swapping the arguments so null
 * firsts sort last.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.domain.models.SearchResult

class DescendingByFirst<T> : Comparator<Pair<T, SearchResult>> {
    override fun compare(
        a: Pair<T, SearchResult>,
        b: Pair<T, SearchResult>,
    ): Int = compareValues(b.first as Comparable<*>?, a.first as Comparable<*>?)
}
