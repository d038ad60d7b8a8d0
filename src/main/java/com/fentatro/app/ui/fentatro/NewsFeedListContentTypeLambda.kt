/*
 * Turns an index into the content type of the item at that position.
 */
package com.fentatro.app.ui.fentatro

class NewsFeedListContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
