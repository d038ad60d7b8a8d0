package com.fentatro.app.data.chat.entities

import com.fentatro.app.domain.models.ChatDocumentAttachment
import com.fentatro.app.domain.models.ChatMessage

data class ChatMessageEntity(
    val id: String,
    val sessionId: String?,
    val role: String,
    val content: String,
    val createdAt: Long,
    val imageUrl: String? = null,
    val imageUrls: String = "[]",
    val videoUrl: String? = null,
    val isGeneratingMedia: Boolean = false,
    val generatedMediaType: String? = null,
    val mediaPrompt: String? = null,
    val memoryUsed: String = "[]",
    val pinned: Boolean = false,
    val webSearchQuery: String? = null,
    val webSearchSources: String = "[]",
    val webSearchImage: String? = null,
    val chatFeatureKind: String? = null,
    val chatFeatureSafeText: String? = null,
    val chatFeatureInputKind: String? = null,
    val chatFeatureTransportSensitive: Boolean = false,
    val hiddenModelContext: String? = null,
    val documentAttachmentName: String? = null,
    val documentAttachmentFileId: String? = null,
    val documentAttachments: String = "[]"
) {
    /**
     * Role matching is exact and case-sensitive, so any value other than "user" or "system",
     * including an unknown or empty one, becomes Assistant.
     */
    fun toDomain(): ChatMessage = ChatMessage(
        id = id,
        sessionId = sessionId,
        role = when (role) {
            "user" -> ChatMessage.Role.User
            "system" -> ChatMessage.Role.System
            else -> ChatMessage.Role.Assistant
        },
        content = content,
        createdAtEpochMs = createdAt,
        imageUrl = imageUrl,
        imageUrls = parseImageUrls(imageUrls),
        videoUrl = videoUrl,
        isGeneratingMedia = isGeneratingMedia,
        generatedMediaType = generatedMediaType.toGeneratedMediaType(),
        mediaPrompt = mediaPrompt,
        memoryUsed = parseMemoryUsed(memoryUsed),
        isPinned = pinned,
        webSearchQuery = webSearchQuery,
        webSearchSources = parseWebSources(webSearchSources),
        webSearchImage = parseWebSearchImage(webSearchImage),
        chatFeatureKind = chatFeatureKind,
        chatFeatureSafeText = chatFeatureSafeText,
        chatFeatureInputKind = chatFeatureInputKind,
        chatFeatureTransportSensitive = chatFeatureTransportSensitive,
        hiddenModelContext = hiddenModelContext,
        documentAttachmentName = documentAttachmentName,
        documentAttachmentFileId = documentAttachmentFileId,
        // Falls back to the single name/fileId columns when the attachment list is empty
        documentAttachments = parseDocumentAttachments(documentAttachments).ifEmpty {
            // Only a non-null name produces a fallback entry; a fileId stored without a name
            // yields an empty list. The fileId may be null in the entry.
            documentAttachmentName?.let {
                listOf(
                    ChatDocumentAttachment(
                        name = it,
                        fileId = documentAttachmentFileId
                    )
                )
            }.orEmpty()
        }
    )
}
