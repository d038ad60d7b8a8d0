/*
 * Maps a list index to the content type of the item at that index; an index outside items throws.
 */
package com.fentatro.app.ui.memory

private class SharedLinksContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
