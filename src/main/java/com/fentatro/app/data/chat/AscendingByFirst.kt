/*
 * Orders search-result pairs by their first element, ascending, with null firsts sorting before
 * any value.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.domain.models.SearchResult

class AscendingByFirst<T> : Comparator<Pair<T, SearchResult>> {
    override fun compare(
        a: Pair<T, SearchResult>,
        b: Pair<T, SearchResult>,
    ): Int = compareValues(a.first as Comparable<*>?, b.first as Comparable<*>?)
}
