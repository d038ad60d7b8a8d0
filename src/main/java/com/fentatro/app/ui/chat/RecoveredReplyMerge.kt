/*
 * Builds an assistant ChatMessage from a recovered history message. Body, media URLs and media
 * prompt come from the recovered copy. Local metadata such as pinning, memory, web search and chat
 * feature fields carries over from the pending message when one exists.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.ChatHistoryMessage
import com.fentatro.app.data.features.hasChatFeatureTransportEnvelope
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.GeneratedMediaType

/**
 * The timestamp prefers the pending message's value. Privacy and transport sensitivity are ORed,
 * so either source can set them but neither clears them. With a null pending message, lists are
 * empty, pinned is false and the web search and feature fields are null.
 */
fun mergeRecoveredAssistantMessage(
    pendingMessage: ChatMessage?,
    recovered: ChatHistoryMessage,
    messageId: String,
    localSessionId: String,
    createdAt: Long,
    privateSession: Boolean,
): ChatMessage =
    ChatMessage(
        id = messageId,
        sessionId = localSessionId,
        role = ChatMessage.Role.Assistant,
        content = recovered.body,
        createdAt = pendingMessage?.createdAt ?: createdAt,
        imageUrl = recovered.imageUrl,
        videoUrl = recovered.videoUrl,
        generatedMediaType = when {
            // Image takes priority when both URLs are present. Blank strings count as absent, so
            // imageUrl "" with a video URL set gives Video.
            !recovered.imageUrl.isNullOrBlank() -> GeneratedMediaType.Image
            !recovered.videoUrl.isNullOrBlank() -> GeneratedMediaType.Video
            else -> null
        },
        mediaPrompt = recovered.mediaPrompt,
        memoryUsed = pendingMessage?.memoryUsed.orEmpty(),
        pinned = pendingMessage?.pinned ?: false,
        privateSession = privateSession || (pendingMessage?.privateSession == true),
        webSearchQuery = pendingMessage?.webSearchQuery,
        webSearchSources = pendingMessage?.webSearchSources.orEmpty(),
        webSearchImage = pendingMessage?.webSearchImage,
        chatFeatureKind = pendingMessage?.chatFeatureKind,
        chatFeatureSafeText = pendingMessage?.chatFeatureSafeText,
        chatFeatureInputKind = pendingMessage?.chatFeatureInputKind,
        chatFeatureTransportSensitive = pendingMessage?.chatFeatureTransportSensitive == true ||
            hasChatFeatureTransportEnvelope(recovered.body),
    )
