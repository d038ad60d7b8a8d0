/*
 * Loads the sessions that the repository's DAO returns, for search.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.chat.entities.ChatSessionEntity

suspend fun ChatRepository.loadSessionsForSearch(): List<ChatSessionEntity> {
    return dao.getSessions()
}
