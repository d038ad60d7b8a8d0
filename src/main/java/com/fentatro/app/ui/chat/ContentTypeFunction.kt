/*
 * Maps a list index to the content type of that message; out-of-range indexes throw.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

private class ContentTypeFunction(
    private val items: List<ChatMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = items[index].chatListContentType()
}
