/*
 * Turns each emitted list of chat message entities into domain messages via the shared cache and
 * passes the result downstream.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.chat.entities.ChatMessageEntity
import com.fentatro.app.data.chat.entities.ChatMessageEntityDomainCache
import com.fentatro.app.domain.models.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

private class ChatMessagesCollector(
    private val downstream: FlowCollector<List<ChatMessage>>,
    private val cache: ChatMessageEntityDomainCache
) : FlowCollector<List<ChatMessageEntity>> {

    /**
     * Emits exactly one mapped list per incoming list, so an empty source list reaches downstream
     * as an empty list.
     */
    override suspend fun emit(value: List<ChatMessageEntity>) {
        downstream.emit(
            cache.map(value)
        )
    }
}
