/*
 * Holds one chat message as an immutable value, with its text and role plus optional media,
 * web-search, memory and document-attachment data; every field after createdAt has a default, so
 * callers need supply only the first five.
 */
package com.fentatro.app.domain.models

import com.fentatro.app.data.api.MemoryUsedFact
import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.web.WebSearchImage

/**
 * Being a data class, equality compares every field, so two messages with the same id but
 * different content or streaming flags are unequal; since all fields are val, a change means a new
 * instance, for example via copy.
 */
data class ChatMessage(
    val id: String,
    val sessionId: String?,
    val role: Role,
    val content: String,
    val createdAt: Long,
    val streaming: Boolean = false,
    val imageUrl: String? = null,
    val imageUrls: List<String> = emptyList(),
    val videoUrl: String? = null,
    val isGeneratingMedia: Boolean = false,
    val generatedMediaType: com.fentatro.app.domain.models.GeneratedMediaType? = null,
    val mediaPrompt: String? = null,
    val memoryUsed: List<MemoryUsedFact> = emptyList(),
    val pinned: Boolean = false,
    val privateSession: Boolean = false,
    val webSearchQuery: String? = null,
    val webSearchSources: List<WebSource> = emptyList(),
    val webSearchImage: WebSearchImage? = null,
    val chatFeatureKind: String? = null,
    val chatFeatureSafeText: String? = null,
    val chatFeatureInputKind: String? = null,
    val chatFeatureTransportSensitive: Boolean = false,
    val hiddenModelContext: String? = null,
    val documentAttachmentName: String? = null,
    val documentAttachmentFileId: String? = null,
    val documentAttachments: List<ChatDocumentAttachment> = emptyList()
) {
    /**
     * Nested inside the class, so other code refers to it as ChatMessage.Role.
     */
    enum class Role { User, Assistant, System }
}
