/*
 * Index-to-key adapter over items; a lazy list rejects two items with the same key.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.ChatSession

internal class SessionListItemKeyB(
    private val key: (ChatSession) -> Any,
    private val items: List<ChatSession>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
