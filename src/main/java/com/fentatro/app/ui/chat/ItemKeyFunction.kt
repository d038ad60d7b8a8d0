package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

// Maps a list index to the item key, passing both the index and the item.
private class ItemKeyFunction(
    private val key: (Int, ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any {
    /**
     * The index must fall within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
