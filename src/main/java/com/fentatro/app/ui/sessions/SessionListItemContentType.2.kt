package com.fentatro.app.ui.sessions

/**
 * Maps a lazy-list index to its item's content type; indexes outside items throw.
 */
internal class SessionListItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
