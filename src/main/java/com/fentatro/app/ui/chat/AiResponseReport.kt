/*
 * Turns an assistant chat message into a report target, then into a feedback request that carries
 * a JSON envelope. Response text is stripped of markdown images, link targets and external URIs.
 * It is then hashed, and a short excerpt is cut from it. Private chats drop the text, comment,
 * label and evidence, so only ids and the reason code are sent. canSubmitAiResponseReport gates
 * the submit action.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.FeedbackRequestDto
import com.fentatro.app.data.features.chatFeaturePresentationText
import com.fentatro.app.domain.models.ChatMessage
import com.google.gson.Gson
import java.security.MessageDigest

/**
 * Returns null for non-assistant messages. Ids that are empty after trimming become null, and the
 * message's own session id takes precedence over the active one.
 */
internal fun aiResponseReportTarget(
    message: ChatMessage,
    activeSessionId: String?,
    privateModeEnabled: Boolean,
): AiResponseReportTarget? {
    if (message.role != ChatMessage.Role.Assistant) return null
    // Either flag makes the chat private, and that suppresses all response text below.
    val privateChat = message.privateSession || privateModeEnabled
    val responseText = message.chatFeaturePresentationText()?.takeUnless { privateChat }
    val evidence = responseText?.let { minimalResponseEvidence(it) }
    return AiResponseReportTarget(
        messageId = message.id.trim().takeIf { it.isNotEmpty() },
        sessionId = message.sessionId?.trim()?.takeIf(String::isNotEmpty)
            ?: activeSessionId?.trim()?.takeIf(String::isNotEmpty),
        responseSha256 = evidence?.sha256,
        responseExcerpt = evidence?.excerpt,
        privateChat = privateChat,
    )
}

internal fun buildAiResponseReportRequest(
    target: AiResponseReportTarget,
    reason: AiResponseReportReason,
    rawComment: String,
    appVersion: String,
    gson: Gson = Gson(),
): FeedbackRequestDto {
    // The comment is trimmed and capped at 500 chars, and becomes null if it ends up empty or the
    // chat is private.
    val comment = rawComment.trim().take(AI_RESPONSE_REPORT_COMMENT_MAX_LENGTH).ifEmpty { null }
        ?.takeUnless { target.privateChat }
    // Evidence needs a non-blank hash and a non-private chat. The excerpt is sanitized again and
    // recut to 160 chars, so a target built elsewhere still keeps the limits.
    val responseEvidence = target.responseSha256
        ?.takeIf { !target.privateChat && it.isNotBlank() }
        ?.let { sha256 ->
            AiResponseEvidence(
                sha256 = sha256,
                excerpt = target.responseExcerpt
                    ?.let(::sanitizedResponseText)
                    ?.take(AI_RESPONSE_REPORT_EXCERPT_MAX_LENGTH)
                    ?.ifEmpty { null },
            )
        }
    val envelope = AiResponseReportEnvelope(
        messageId = target.messageId,
        sessionId = target.sessionId,
        reason = reason.code,
        reasonLabel = reason.label.takeUnless { target.privateChat },
        privateChat = target.privateChat,
        comment = comment,
        responseEvidence = responseEvidence,
    )
    // Private reports send only a fixed code string such as ai_response_report:harmful, not the
    // readable label and comment.
    val feedbackMessage = if (target.privateChat) {
        "ai_response_report:${reason.code}"
    } else {
        buildString {
            append("Жалоба на ответ ИИ: ")
            append(reason.label)
            if (comment != null) {
                append("\nКомментарий: ")
                append(comment)
            }
        }
    }
    return FeedbackRequestDto(
        text = feedbackMessage,
        report = gson.toJson(envelope),
        appVersion = appVersion,
    )
}

/**
 * Returns null when sanitizing leaves nothing, so a response made only of whitespace or links
 * carries no hash.
 */
private fun minimalResponseEvidence(responseText: String): AiResponseEvidence? {
    val normalized = sanitizedResponseText(responseText)
    if (normalized.isEmpty()) return null
    return AiResponseEvidence(
        sha256 = normalized.sha256(),
        excerpt = normalized.take(AI_RESPONSE_REPORT_EXCERPT_MAX_LENGTH),
    )
}

internal const val AI_RESPONSE_REPORT_COMMENT_MAX_LENGTH = 500
internal const val AI_RESPONSE_REPORT_EXCERPT_MAX_LENGTH = 160
/**
 * The image pattern runs first so the [alt](url) part of an image is not kept as link text. Links
 * keep only their bracket text, so [docs](x) becomes docs.
 */
private val MARKDOWN_IMAGE_PATTERN = Regex("""!\[[^]]*]\([^)]*\)""")
private val MARKDOWN_LINK_PATTERN = Regex("""\[([^]]+)]\([^)]*\)""")
private val EXTERNAL_RESOURCE_PATTERN = Regex("""(?i)\b(?:https?|file|content)://\S+""")

/**
 * Whitespace runs collapse to one space after the removals, so the hash depends on wording rather
 * than line breaks.
 */
private fun sanitizedResponseText(responseText: String): String = responseText
    .replace(MARKDOWN_IMAGE_PATTERN, "")
    .replace(MARKDOWN_LINK_PATTERN, "$1")
    .replace(EXTERNAL_RESOURCE_PATTERN, "")
    .replace(Regex("""\s+"""), " ")
    .trim()

/**
 * Writes lowercase hex, two chars per byte, giving 64 chars in all.
 */
private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray(Charsets.UTF_8))
    .joinToString(separator = "") { byte -> "%02x".format(byte) }

/**
 * All three conditions must hold, so a pending submission blocks a second one.
 */
internal fun canSubmitAiResponseReport(
    target: AiResponseReportTarget?,
    reason: AiResponseReportReason?,
    submitting: Boolean,
): Boolean = target != null && reason != null && !submitting
