/*
 * Holds one stored memory fact, whose displayText prefers a trimmed, non-blank canonical form over
 * the raw fact text.
 */
package com.fentatro.app.domain.models

data class MemoryFact(
    val id: String,
    val fact: String,
    val category: String,
    val createdAt: Long,
    val confirmed: Boolean = false,
    val canonical: String? = null,
    val updatedAt: Long? = null,
    val parentId: String? = null,
    val depth: Int? = null,
    val confidence: Double? = null,
    val source: String? = null,
    val sourceId: String? = null,
    val status: String? = null,
) {
    /**
     * For example, canonical "  Likes tea " gives "Likes tea", while a canonical of "   " or null
     * falls back to fact unchanged.
     */
    val displayText: String
        get() = canonical
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: fact
}
