/*
 * Wraps a collector of domain sessions so that it accepts entity lists, which it converts and
 * passes on.
 */
package com.fentatro.app.data.projects

import com.fentatro.app.data.chat.entities.ChatSessionEntity
import com.fentatro.app.domain.models.ChatSession
import kotlinx.coroutines.flow.FlowCollector

class SessionListCollector(
    private val downstream: FlowCollector<List<ChatSession>>,
) : FlowCollector<List<ChatSessionEntity>> {
    override suspend fun emit(value: List<ChatSessionEntity>) {
        // The order and size of the list are kept, so an empty list is passed on as an empty list.
        downstream.emit(value.map { it.toDomain() })
    }
}
