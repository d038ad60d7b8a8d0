/*
 * Wraps a per-item content-type function so it can be called with a list index; the item is looked
 * up in `items` and passed to `contentType`.
 */
package com.fentatro.app.ui.memory

private class MemoryInboxTabContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
