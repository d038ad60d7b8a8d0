/*
 * Wraps a flow of stored session lists so collectors receive domain sessions through a
 * ChatSessionsCollector.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.chat.entities.ChatSessionEntity
import com.fentatro.app.domain.models.ChatSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ChatSessionsFlow(
    private val source: Flow<List<ChatSessionEntity>>,
    private val repository: ChatRepository
) : Flow<List<ChatSession>> {

    /**
     * Each collect call builds a fresh collector around the caller's one, so every subscriber
     * independently re-collects the source.
     */
    override suspend fun collect(collector: FlowCollector<List<ChatSession>>) {
        source.collect(
            ChatSessionsCollector(
                downstream = collector,
                repository = repository
            )
        )
    }
}
