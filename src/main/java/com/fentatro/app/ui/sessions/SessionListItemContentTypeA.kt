/*
 * Adapts a per-session content-type function to the index-based lookup a lazy list calls.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.ChatSession

internal class SessionListItemContentTypeA(
    private val contentType: (ChatSession) -> Any?,
    private val items: List<ChatSession>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
