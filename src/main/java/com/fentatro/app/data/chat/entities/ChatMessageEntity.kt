/*
 * Maps rows of the Room "messages" table to the domain ChatMessage. List-valued fields are stored
 * as JSON text columns that default to "[]" and are decoded by one shared Gson instance through
 * parseJsonList, while the single web search image is decoded on its own. Role and media type
 * strings become enums, with fallbacks for values that do not match. JSON that fails to decode
 * yields an empty list or null rather than an exception.
 */
package com.fentatro.app.data.chat.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.fentatro.app.data.api.MemoryUsedFact
import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.web.WebSearchImage
import com.fentatro.app.domain.models.ChatDocumentAttachment
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.GeneratedMediaType
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The composite index lets a query filter by sessionId and sort by createdAt from one index, and
 * the separate createdAt index covers ordering by time alone.
 */
@Entity(
    tableName = "messages",
    indices = [
        Index("sessionId", "createdAt"),
        Index("createdAt"),
    ],
)
data class ChatMessageEntity(
    @PrimaryKey val id: String,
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
     * Only the exact lowercase strings "user" and "system" match, so any other value, including
     * "assistant" or "User", maps to Assistant.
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
        createdAt = createdAt,
        imageUrl = imageUrl,
        imageUrls = parseImageUrls(imageUrls),
        videoUrl = videoUrl,
        isGeneratingMedia = isGeneratingMedia,
        generatedMediaType = generatedMediaType.toGeneratedMediaType(),
        mediaPrompt = mediaPrompt,
        memoryUsed = parseMemoryUsed(memoryUsed),
        pinned = pinned,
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
            // The fallback gives a one-item list only when documentAttachmentName is non-null, and
            // its fileId may still be null; a null name gives an empty list even if a fileId is
            // stored.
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

/**
 * One Gson instance is shared by every parse helper in this file.
 */
private val entityGson = Gson()

/** Malformed or blank JSON reads as an empty list. */
private inline fun <reified T> parseJsonList(raw: String?): List<T> {
    if (raw.isNullOrBlank()) return emptyList()
    // Because T is reified, each call site captures its concrete type, such as List<WebSource>, in
    // the anonymous TypeToken. getOrNull turns parse exceptions into null, the JSON literal null
    // also ends up empty, and filterNotNull drops null entries such as those in "[null]".
    return runCatching { entityGson.fromJson<List<T>>(raw, object : TypeToken<List<T>>() {}.type) }
        .getOrNull()
        .orEmpty()
        .filterNotNull()
}

private fun parseImageUrls(raw: String): List<String> = parseJsonList(raw)

private fun parseMemoryUsed(raw: String): List<MemoryUsedFact> = parseJsonList(raw)

private fun parseWebSources(raw: String): List<WebSource> = parseJsonList(raw)

private fun parseDocumentAttachments(raw: String): List<ChatDocumentAttachment> = parseJsonList(raw)

/**
 * Null or blank text gives null without parsing, and malformed JSON also gives null.
 */
private fun parseWebSearchImage(raw: String?): WebSearchImage? =
    raw?.takeIf(String::isNotBlank)?.let { runCatching { entityGson.fromJson(it, WebSearchImage::class.java) }.getOrNull() }

/**
 * Compares each constant's name case-sensitively with the stored string, so a null receiver or an
 * unknown name yields null.
 */
private fun String?.toGeneratedMediaType(): GeneratedMediaType? =
    GeneratedMediaType.entries.firstOrNull { it.name == this }
