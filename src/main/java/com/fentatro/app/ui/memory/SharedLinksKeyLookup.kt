/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.fentatro.app.ui.memory

private class SharedLinksKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
