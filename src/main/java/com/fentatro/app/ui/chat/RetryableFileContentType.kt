/*
 * Maps a lazy list index to its item's content type through the given function.
 */
package com.fentatro.app.ui.chat

class RetryableFileContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
