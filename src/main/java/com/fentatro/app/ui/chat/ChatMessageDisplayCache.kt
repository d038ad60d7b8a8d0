package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

/**
 * Keeps one stable instance per message id, along with a copy of it whose content is empty.
 * Entries not touched by the latest snapshot are dropped once the cache size differs from the
 * message count.
 */
internal class ChatMessageDisplayCache {
    private var generation = 0L
    private val messagesById = mutableMapOf<String, CachedMessage>()

    fun snapshot(messages: List<ChatMessage>): ChatDisplaySnapshot {
        val currentGeneration = generation + 1
        generation = currentGeneration
        val result = buildChatDisplaySnapshot(
            messages = messages,
            stableMessage = { message -> stableMessage(currentGeneration, message) },
            emptyContentCopy = ::displayMessageFor,
        )
        // With unique ids, matching sizes mean every cached entry was touched this pass, so
        // pruning is skipped.
        if (messagesById.size != messages.size) {
            messagesById.entries.removeAll { it.value.generation != currentGeneration }
        }
        return result
    }

    private fun stableMessage(generation: Long, message: ChatMessage): ChatMessage {
        val cached = messagesById[message.id]
        // An equal message reuses the cached instance, so callers see the same reference across
        // snapshots.
        if (cached?.source == message) {
            cached.generation = generation
            return cached.source
        }
        return CachedMessage(
            source = message,
            emptyContent = message.copy(content = ""),
            generation = generation,
        ).also { messagesById[message.id] = it }.source
    }

    /**
     * The identity check ties the cached empty copy to this exact instance; any other source gets
     * a fresh copy.
     */
    private fun displayMessageFor(source: ChatMessage): ChatMessage =
        messagesById[source.id]?.takeIf { it.source === source }?.emptyContent
            ?: source.copy(content = "")

    private data class CachedMessage(
        val source: ChatMessage,
        val emptyContent: ChatMessage,
        var generation: Long,
    )
}
