/*
 * Maps a lazy list index to its item's key through the given function.
 */
package com.fentatro.app.ui.chat

class ChatImageItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
