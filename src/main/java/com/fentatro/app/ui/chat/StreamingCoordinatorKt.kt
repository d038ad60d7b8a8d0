/*
 * Holds pure helpers for streaming. A time-based throttle decides when a streaming delta is
 * persisted, an ActiveChatStream is updated only when a value changes, and the active stream
 * becomes an assistant ChatMessage that is merged into the persisted list of the session being
 * viewed.
 */
@file:JvmName("StreamingCoordinatorKt")

package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

internal fun shouldPersistStreamingDelta(
    lastCheckpointNanos: Long?,
    nowNanos: Long,
    intervalNanos: Long = 100_000_000L,
): Boolean {
    // A checkpoint is due when there was none before, when the clock reads earlier than the last
    // checkpoint, or once the interval has passed. For example, last 1_000_000_000 and now
    // 1_050_000_000 gives 50 ms, so false; now 1_100_000_000 gives true.
    return lastCheckpointNanos == null ||
        nowNanos < lastCheckpointNanos ||
        nowNanos - lastCheckpointNanos >= intervalNanos
}

internal fun ActiveChatStream.withNetworkProgressAt(observedAtMs: Long): ActiveChatStream {
    // This skips the copy when the value is unchanged.
    return if (lastNetworkProgressAtMs == observedAtMs) {
        this
    } else {
        copy(lastNetworkProgressAtMs = observedAtMs)
    }
}

internal fun ActiveChatStream.withVisibleContent(visibleContent: String): ActiveChatStream {
    return if (this.visibleContent == visibleContent) {
        this
    } else {
        copy(visibleContent = visibleContent)
    }
}

internal fun ActiveChatStream.toVisibleMessage() = ChatMessage(
    id = messageId,
    sessionId = localSessionId,
    role = ChatMessage.Role.Assistant,
    content = visibleContent,
    createdAt = createdAt,
    streaming = streaming,
    imageUrl = imageUrl,
    videoUrl = videoUrl,
    isGeneratingMedia = isGeneratingMedia,
    generatedMediaType = generatedMediaType,
    mediaPrompt = mediaPrompt,
    memoryUsed = memoryUsed,
    pinned = pinned,
    privateSession = privateSession,
    webSearchQuery = webSearchQuery,
    webSearchSources = webSearchSources,
    webSearchImage = webSearchImage,
    chatFeatureKind = chatFeatureKind,
    chatFeatureSafeText = chatFeatureSafeText,
    chatFeatureInputKind = chatFeatureInputKind,
    chatFeatureTransportSensitive = chatFeatureTransportSensitive,
)

/**
 * Overlays the active stream onto the persisted messages of the observed
 * session, keeping the pinned state of the persisted message when present.
 */
internal fun overlayActiveChatStream(
    persistedMessages: List<ChatMessage>,
    activeStream: ActiveChatStream?,
    observedSessionId: String?,
): List<ChatMessage> {
    val active = activeStream ?: return persistedMessages
    if (active.localSessionId != observedSessionId) return persistedMessages
    // Pinned comes from the persisted message with the same id and falls back to the stream's own
    // flag, so a pin already stored wins over the stream.
    val anchored = active.toVisibleMessage().copy(
        pinned = persistedMessages.firstOrNull { it.id == active.messageId }?.pinned ?: active.pinned,
    )
    return upsertTransientMessage(persistedMessages, anchored)
}
