@file:JvmName("AiResponseRatingKt")

package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.FeedbackRequestDto
import com.fentatro.app.domain.models.ChatMessage
import com.google.gson.Gson

internal const val AI_RESPONSE_RATING_TIMEOUT_MILLIS: Long = 12_000L

internal fun aiResponseRatingStateKey(messageId: String, sessionId: String?): String =
    "${sessionId.orEmpty()}\u0000$messageId"

/**
 * Rating target for [message], derived from the Report target gate so the two
 * stay consistent. Null when the message is not reportable or has no
 * server-assigned message id.
 */
internal fun aiResponseRatingTarget(
    message: ChatMessage,
    activeSessionId: String?,
    privateModeEnabled: Boolean,
    assistantTurnIndex: Int? = null
): AiResponseRatingTarget? =
    aiResponseReportTarget(message, activeSessionId, privateModeEnabled)?.let {
        (it.messageId ?: return null).let { id ->
            AiResponseRatingTarget(id, it.sessionId, it.responseSha256, assistantTurnIndex, it.privateChat)
        }
    }

/**
 * Zero-based assistant-turn ordinal of the first message with [targetMessageId]:
 * the number of assistant messages up to and including it, minus one. Null if
 * the message is absent or no assistant message precedes it inclusively.
 */
internal fun assistantResponseTurnIndex(
    messages: List<ChatMessage>,
    targetMessageId: String
): Int? {
    // If ids repeat, only the first match counts.
    val targetPosition = messages.indexOfFirst { it.id == targetMessageId }
    if (targetPosition < 0) return null
    // Roles [User, Assistant, User, Assistant] with the target at 3 give two assistants, so index
    // 1. A target before any assistant gives -1, so null.
    return messages
        .subList(0, targetPosition + 1)
        .count { it.role == ChatMessage.Role.Assistant }
        .minus(1)
        .takeIf { it >= 0 }
}

/**
 * Toggle for the separate Up/Down affordances: tapping the already-selected
 * rating clears it, otherwise the tapped rating becomes selected.
 */
internal fun toggledAiResponseRating(current: AiResponseRating?, tapped: AiResponseRating): AiResponseRating? =
    if (tapped == current) null else tapped

/**
 * After a failed send, retry only when a newer rating revision was recorded
 * while the attempt was in flight.
 */
internal fun shouldRetryAiResponseRatingAfterFailure(
    sentRevision: Long,
    latestRevision: Long
): Boolean = sentRevision != latestRevision

/**
 * A null rating removes the entry instead of storing null; the receiver map is left unchanged.
 */
internal fun Map<String, AiResponseRating>.withAiResponseRating(
    messageId: String,
    rating: AiResponseRating?
): Map<String, AiResponseRating> = if (rating == null) this - messageId else this + (messageId to rating)

/**
 * Whether the Up/Down rating actions are shown for [message]: a finished
 * assistant message with text or media, while no typing indicator is shown.
 */
internal fun shouldShowAiResponseRatingActions(
    message: ChatMessage,
    showTypingIndicator: Boolean
): Boolean = message.role == ChatMessage.Role.Assistant &&
    !message.streaming &&
    !showTypingIndicator &&
    !message.isGeneratingMedia &&
    (message.content.isNotBlank() || !message.imageUrl.isNullOrBlank() || message.imageUrls.isNotEmpty() || !message.videoUrl.isNullOrBlank())

/**
 * Builds the feedback request carrying the JSON rating envelope for [target].
 * A null [rating] clears the vote; response evidence is omitted for private chats.
 */
internal fun buildAiResponseRatingRequest(
    target: AiResponseRatingTarget,
    rating: AiResponseRating?,
    appVersion: String,
    gson: Gson = Gson()
): FeedbackRequestDto {
    val action = if (rating == null) "clear" else "set"
    // Both message id fields carry the same server-assigned id.
    val envelope = AiResponseRatingEnvelope(
        messageId = target.messageId,
        clientMessageId = target.messageId,
        sessionId = target.sessionId,
        assistantTurnIndex = target.assistantTurnIndex,
        rating = rating?.code,
        action = action,
        privateChat = target.privateChat,
        responseEvidence = target.responseSha256
            ?.takeIf { !target.privateChat && it.isNotBlank() }
            ?.let(::AiResponseRatingEvidence)
    )
    // Category reads e.g. "ai_response_rating:up", or "ai_response_rating:clear" for a null
    // rating; the envelope JSON goes in the description.
    return FeedbackRequestDto(
        text = "ai_response_rating:${rating?.code ?: "clear"}",
        report = gson.toJson(envelope),
        appVersion = appVersion
    )
}
