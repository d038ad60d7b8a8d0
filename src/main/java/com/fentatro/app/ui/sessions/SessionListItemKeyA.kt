/*
 * Turns a per-session key function into an index-based key lookup; keys must be unique.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.ChatSession

internal class SessionListItemKeyA(
    private val key: (ChatSession) -> Any,
    private val items: List<ChatSession>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
