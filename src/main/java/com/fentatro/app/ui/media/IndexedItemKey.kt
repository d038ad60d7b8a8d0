/*
 * Maps a list index to a caller-built key from the index and that item.
 */
package com.fentatro.app.ui.media

class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
