/*
 * Wraps a flow of entity lists so that collectors receive ChatSession lists, with the conversion
 * done by SessionListCollector.
 */
package com.fentatro.app.data.projects

import com.fentatro.app.data.chat.entities.ChatSessionEntity
import com.fentatro.app.domain.models.ChatSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted entity list to a domain-model list.
 */
class SessionListFlow(
    private val upstream: Flow<List<ChatSessionEntity>>,
) : Flow<List<ChatSession>> {
    override suspend fun collect(collector: FlowCollector<List<ChatSession>>) {
        // Each call to collect starts its own upstream collection, and nothing is read before that
        // call.
        upstream.collect(SessionListCollector(collector))
    }
}
