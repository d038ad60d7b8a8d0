package com.fentatro.app.data.chat.entities

import com.fentatro.app.domain.models.ChatMessage

/**
 * Reuses the mapped domain model for rows that are unchanged since the previous call,
 * and drops cached entries for rows that are no longer present.
 */
class ChatMessageEntityDomainCache {
    private val entries = HashMap<String, Entry>()
    private var generation = 0L

    fun map(rows: List<ChatMessageEntity>): List<ChatMessage> {
        // Stamp for this call; any entry not stamped with it belongs to a row that is no longer
        // present.
        val seen = ++generation
        return rows.map { entity ->
            val entry = entries[entity.id]?.takeIf { it.entity == entity }
                ?: Entry(entity, entity.toDomain(), seen).also { entries[entity.id] = it }
            entry.generation = seen
            entry.domain
        }.also {
            // A size mismatch means some entry went unstamped, so the map is scanned only then.
            if (entries.size != rows.size) {
                entries.entries.removeIf { (_, value) -> value.generation != seen }
            }
        }
    }

    internal fun sizeForTest(): Int = entries.size

    private data class Entry(
        val entity: ChatMessageEntity,
        val domain: ChatMessage,
        var generation: Long,
    )
}
