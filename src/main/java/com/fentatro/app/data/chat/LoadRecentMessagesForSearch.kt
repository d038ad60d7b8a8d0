/*
 * Fetches the recent chat messages that the repository's DAO supplies for search.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.chat.entities.ChatMessageEntity

suspend fun loadRecentMessagesForSearch(repository: ChatRepository): List<ChatMessageEntity> {
    return repository.dao.getRecentMessagesForSearch()
}
