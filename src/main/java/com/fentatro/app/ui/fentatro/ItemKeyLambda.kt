/*
 * Maps a list index to a key by applying key to that item.
 */
package com.fentatro.app.ui.fentatro

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
