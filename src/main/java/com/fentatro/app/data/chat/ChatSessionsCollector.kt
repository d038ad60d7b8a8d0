/*
 * Converts each emitted list of stored chat sessions into domain sessions for an observer,
 * decorating agent discussions and hiding ephemeral sessions.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.chat.entities.ChatSessionEntity
import com.fentatro.app.domain.models.ChatSession
import kotlinx.coroutines.flow.FlowCollector

class ChatSessionsCollector(
    private val downstream: FlowCollector<List<ChatSession>>,
    private val repository: ChatRepository
) : FlowCollector<List<ChatSessionEntity>> {

    /**
     * Each session's agentContextJson is decoded with the repository's Gson before presentation;
     * ephemeralSessionIds is read on every emission, so changes to it apply from the next
     * emission.
     */
    override suspend fun emit(value: List<ChatSessionEntity>) {
        downstream.emit(
            value
                .map { session ->
                    session
                        .toDomain()
                        .withSafeAgentDiscussionPresentation(
                            decodeAgentChatContext(repository.gson, session.agentContextJson)
                        )
                }
                // Ephemeral sessions are kept out of the observed list.
                .filterNot { it.id in repository.ephemeralSessionIds }
        )
    }
}
