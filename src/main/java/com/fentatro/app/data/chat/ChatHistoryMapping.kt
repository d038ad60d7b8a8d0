package com.fentatro.app.data.chat

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.chat.entities.ChatMessageEntity
import com.fentatro.app.data.features.hasChatFeatureTransportEnvelope
import com.fentatro.app.domain.models.ChatDocumentAttachment
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.GeneratedMediaType
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant

/**
 * Reads the server history of a session: a bare array of messages or an object holding a
 * "messages" array. Entries without a role are skipped.
 */
internal fun JsonElement.parseSessionHistory(): List<ChatHistoryMessage> {
    val items: JsonArray = when {
        isJsonArray -> asJsonArray
        isJsonObject && asJsonObject.get("messages")?.isJsonArray == true -> asJsonObject.getAsJsonArray("messages")
        else -> return emptyList()
    }
    return items.mapNotNull { item ->
        val message = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        val role = message.string("role")?.lowercase() ?: return@mapNotNull null
        val documents = message.array("document_attachments", "documentAttachments", "attachments")
            .mapNotNull { element ->
                val document = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val reference = HistoryDocumentReference(
                    fileId = document.string("file_id", "fileId", "memory_file_id", "memoryFileId"),
                    sourceUrl = document.string("source_url", "sourceUrl", "url"),
                )
                val name = document.string("name", "filename", "file_name") ?: return@mapNotNull null
                ChatDocumentAttachment(
                    name = name,
                    fileId = reference.fileId,
                    sourceUrl = reference.sourceUrl,
                    mimeType = document.string("mime_type", "mimeType"),
                )
            }
        val media = HistoryMessageMedia(
            imageUrl = message.string("image_url", "imageUrl"),
            imageUrls = message.array("image_urls", "imageUrls").mapNotNull { it.stringOrNull() },
            documentAttachmentName = message.string("attachment_name", "attachmentName", "document_attachment_name"),
            documentAttachmentFileId = message.string("memory_file_id", "memoryFileId", "document_attachment_file_id"),
            documentAttachments = documents,
            videoUrl = message.string("video_url", "videoUrl"),
            prompt = message.string("media_prompt", "mediaPrompt", "prompt"),
        )
        ChatHistoryMessage(
            role = role,
            body = message.string("content", "body", "text").orEmpty(),
            createdAtMs = message.get("created_at")?.epochMillisOrNull()
                ?: message.get("createdAt")?.epochMillisOrNull(),
            id = message.string("id", "message_id", "messageId"),
            imageUrl = media.imageUrl,
            imageUrls = media.imageUrls,
            videoUrl = media.videoUrl,
            mediaPrompt = media.prompt,
            documentAttachmentName = media.documentAttachmentName,
            documentAttachmentFileId = media.documentAttachmentFileId,
            documentAttachments = media.documentAttachments,
        )
    }
}

/**
 * Server messages as chat messages of [sessionId]. A message without an id gets one from the
 * session and its position, so the same history maps to the same ids.
 */
internal fun List<ChatHistoryMessage>.toChatMessages(sessionId: String): List<ChatMessage> =
    mapIndexed { index, message ->
        ChatMessage(
            id = message.id?.takeIf(String::isNotBlank) ?: "$sessionId-history-$index",
            sessionId = sessionId,
            role = when (message.role) {
                "user" -> ChatMessage.Role.User
                "system" -> ChatMessage.Role.System
                else -> ChatMessage.Role.Assistant
            },
            content = message.body,
            createdAt = message.createdAtMs ?: 0L,
            imageUrl = message.imageUrl ?: message.imageUrls.firstOrNull(),
            imageUrls = message.imageUrls,
            videoUrl = message.videoUrl,
            generatedMediaType = when {
                message.videoUrl != null -> GeneratedMediaType.Video
                message.imageUrl != null || message.imageUrls.isNotEmpty() -> GeneratedMediaType.Image
                else -> null
            },
            mediaPrompt = message.mediaPrompt,
            documentAttachmentName = message.documentAttachmentName,
            documentAttachmentFileId = message.documentAttachmentFileId,
            documentAttachments = message.documentAttachments,
        )
    }

/**
 * Keeps what only the device knows about messages the server sent back: media, memory, web search,
 * feature and pin fields of the local copy fill in what the server copy lacks. The local copy has
 * the same id, or, for a message sent from here and not yet read back (its id was made here, and
 * neither the send request nor the stream carries message ids), the same role and text.
 * A local first user message whose hidden context is the server text keeps its visible text.
 * Local messages created after [startedAtMillis] and missing from the server copy are kept too.
 */
internal fun List<ChatMessage>.preserveLocalMessageMedia(
    localMessages: List<ChatMessage>,
    agentContext: AgentChatContext?,
    startedAtMillis: Long,
): List<ChatMessage> {
    val localById = localMessages.associateBy { it.id }
    val remoteIds = mapTo(HashSet()) { it.id }
    val unread = localMessages.filterTo(ArrayList()) { it.id !in remoteIds }
    val merged = map { remote ->
        val local = localById[remote.id]
            ?: unread.firstOrNull { it.role == remote.role && remote.content.trim() in listOf(it.content.trim(), (it.hiddenModelContext ?: agentContext?.startPrompt)?.trim()) }
                ?.also(unread::remove)
            ?: return@map remote
        val hiddenPrompt = local.hiddenModelContext ?: agentContext?.startPrompt
        remote.copy(
            content = if (hiddenPrompt != null && remote.content.trim() == hiddenPrompt.trim()) local.content else remote.content,
            imageUrl = remote.imageUrl ?: local.imageUrl,
            imageUrls = remote.imageUrls.ifEmpty { local.imageUrls },
            videoUrl = remote.videoUrl ?: local.videoUrl,
            generatedMediaType = remote.generatedMediaType ?: local.generatedMediaType,
            mediaPrompt = remote.mediaPrompt ?: local.mediaPrompt,
            memoryUsed = remote.memoryUsed.ifEmpty { local.memoryUsed },
            pinned = local.pinned,
            privateSession = local.privateSession,
            webSearchQuery = remote.webSearchQuery ?: local.webSearchQuery,
            webSearchSources = remote.webSearchSources.ifEmpty { local.webSearchSources },
            webSearchImage = remote.webSearchImage ?: local.webSearchImage,
            chatFeatureKind = remote.chatFeatureKind ?: local.chatFeatureKind,
            chatFeatureSafeText = remote.chatFeatureSafeText ?: local.chatFeatureSafeText,
            chatFeatureInputKind = remote.chatFeatureInputKind ?: local.chatFeatureInputKind,
            chatFeatureTransportSensitive = remote.chatFeatureTransportSensitive || local.chatFeatureTransportSensitive,
            hiddenModelContext = remote.hiddenModelContext ?: local.hiddenModelContext,
            documentAttachmentName = remote.documentAttachmentName ?: local.documentAttachmentName,
            documentAttachmentFileId = remote.documentAttachmentFileId ?: local.documentAttachmentFileId,
            documentAttachments = remote.documentAttachments.ifEmpty { local.documentAttachments },
        )
    }
    val newerLocal = unread.filter { it.createdAt >= startedAtMillis }
    return (merged + newerLocal).sortedBy { it.createdAt }
}

/** Whether any server message carries a chat feature transport envelope. */
internal fun containsSensitiveChatFeatureTransport(history: List<ChatHistoryMessage>): Boolean =
    history.any { hasChatFeatureTransportEnvelope(it.body) }

/** The row stored for this message; lists are kept as JSON text. */
internal fun ChatMessage.toEntity(gson: Gson): ChatMessageEntity = ChatMessageEntity(
    id = id,
    sessionId = sessionId,
    role = when (role) {
        ChatMessage.Role.User -> "user"
        ChatMessage.Role.System -> "system"
        ChatMessage.Role.Assistant -> "assistant"
    },
    content = content,
    createdAt = createdAt,
    imageUrl = imageUrl,
    imageUrls = gson.toJson(imageUrls),
    videoUrl = videoUrl,
    isGeneratingMedia = isGeneratingMedia,
    generatedMediaType = generatedMediaType?.name,
    mediaPrompt = mediaPrompt,
    memoryUsed = gson.toJson(memoryUsed),
    pinned = pinned,
    webSearchQuery = webSearchQuery,
    webSearchSources = gson.toJson(webSearchSources),
    webSearchImage = webSearchImage?.let(gson::toJson),
    chatFeatureKind = chatFeatureKind,
    chatFeatureSafeText = chatFeatureSafeText,
    chatFeatureInputKind = chatFeatureInputKind,
    chatFeatureTransportSensitive = chatFeatureTransportSensitive,
    hiddenModelContext = hiddenModelContext,
    documentAttachmentName = documentAttachmentName,
    documentAttachmentFileId = documentAttachmentFileId,
    documentAttachments = gson.toJson(documentAttachments),
)

/**
 * ISO-8601 instants, and "yyyy-MM-dd HH:mm:ss" read as UTC; anything else becomes the current time.
 */
internal fun toEpochMillis(value: String): Long =
    runCatching { Instant.parse(value).toEpochMilli() }.getOrElse {
        runCatching { Instant.parse("${value.trim().replace(' ', 'T')}Z").toEpochMilli() }
            .getOrElse { System.currentTimeMillis() }
    }

private fun JsonObject.string(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key -> get(key)?.stringOrNull()?.takeIf(String::isNotBlank) }

private fun JsonObject.array(vararg keys: String): List<JsonElement> =
    keys.firstNotNullOfOrNull { key -> get(key)?.takeIf { it.isJsonArray }?.asJsonArray }?.toList().orEmpty()

private fun JsonElement.stringOrNull(): String? =
    takeIf { it.isJsonPrimitive }?.asString

/** Numbers below 10^10 are epoch seconds, larger ones milliseconds; strings are parsed as dates. */
private fun JsonElement.epochMillisOrNull(): Long? {
    if (!isJsonPrimitive) return null
    val primitive = asJsonPrimitive
    val raw = if (primitive.isNumber) primitive.asLong else primitive.asString.trim().toLongOrNull()
    if (raw != null) return if (raw in 1L..9_999_999_999L) raw * 1000L else raw
    val text = primitive.asString.trim().ifBlank { return null }
    return runCatching { Instant.parse(text).toEpochMilli() }
        .recoverCatching { Instant.parse("${text.replace(' ', 'T')}Z").toEpochMilli() }
        .getOrNull()
}
