/*
 * Turns a per-item content-type function into an index lookup: it reads items[index] first, so an
 * index out of range throws.
 */
package com.fentatro.app.ui.learning

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
