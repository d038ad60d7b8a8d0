/*
 * Turns an index into the key computed from the item at that position.
 */
package com.fentatro.app.ui.fentatro

class NewsFeedListKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
