/*
 * Groups favourite and pinned URL sets with title and collection maps, all empty by default.
 */
package com.fentatro.app.data.media

data class MediaLocalState(
    val favoriteUrls: Set<String> = emptySet(),
    val pinnedUrls: Set<String> = emptySet(),
    val customTitles: Map<String, String> = emptyMap(),
    val collections: Map<String, String> = emptyMap()
)
