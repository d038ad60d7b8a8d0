/*
 * Maps a list index to the content type of the item at that index.
 */
package com.fentatro.app.ui.projects

private class ProjectItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
