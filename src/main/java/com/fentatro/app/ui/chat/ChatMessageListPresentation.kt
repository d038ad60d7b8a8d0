/*
 * Rewrites a chat history into what the list displays, in one pass from the newest message to the
 * oldest. The pass builds the visible list, the pinned messages, the newest assistant message and
 * a map from each assistant id to the nearest earlier user text. The walk has to run newest-first
 * because a start notice is hidden only when a newer media message has already been added. The
 * text predicates at the end classify captions and notices, and `chatMessagesForDisplay` keeps
 * only the list.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.withoutRenderedGeneratedVideoLink
import com.fentatro.app.domain.models.ChatMessage

/**
 * Passes identity as the stable-message hook and a plain empty-content copy, then discards every
 * snapshot field except the visible list.
 */
internal fun chatMessagesForDisplay(messages: List<ChatMessage>): List<ChatMessage> =
    buildChatDisplaySnapshot(
        messages = messages,
        stableMessage = { it },
        emptyContentCopy = { message -> message.copy(content = "") }
    ).messages

/**
 * Single pass over [messages], walking from the newest message to the oldest:
 *  - hides empty assistant bubbles without media and system attachment captions
 *  - clears the legacy filename caption on user image bubbles
 *  - hides media start notices once image/video content follows them
 *  - clears start/terminal notice text on assistant media bubbles
 *  - maps each assistant message id to the text of the nearest preceding user message
 */
internal fun buildChatDisplaySnapshot(
    messages: List<ChatMessage>,
    stableMessage: (ChatMessage) -> ChatMessage,
    emptyContentCopy: (ChatMessage) -> ChatMessage
): ChatDisplaySnapshot {
    var hasUserMessage = false
    // Because the walk is newest-first, the first assistant message added is the newest one, and
    // the snapshot exposes it as the active assistant.
    var firstAssistantMessageId: String? = null
    var firstAssistantMessage: ChatMessage? = null
    // The first visible message added is the newest, so this becomes `lastMessageId`.
    var firstVisibleMessageId: String? = null

    val visible = ArrayList<ChatMessage>(messages.size)
    // Duplicate ids collapse in this set while the list keeps every copy.
    val visibleIds = HashSet<String>(messages.size)
    val pinned = ArrayList<ChatMessage>()
    // Holds the assistant ids added since the last user message. Walking [U "hi", A1, A2] backward
    // queues A2 and A1, and U then maps both to "hi".
    val pendingAssistantIds = ArrayList<String>()
    val userTitleByAssistantId = HashMap<String, String>()

    fun addVisible(message: ChatMessage) {
        visible += message
        visibleIds += message.id
        if (firstVisibleMessageId == null) firstVisibleMessageId = message.id
        when (message.role) {
            ChatMessage.Role.User -> {
                hasUserMessage = true
                message.content.trim().takeUnless { it.isBlank() }?.let { title ->
                    pendingAssistantIds.forEach { assistantId ->
                        userTitleByAssistantId[assistantId] = title
                    }
                }
                pendingAssistantIds.clear()
            }
            ChatMessage.Role.Assistant -> {
                pendingAssistantIds += message.id
                if (firstAssistantMessageId == null) {
                    firstAssistantMessageId = message.id
                    firstAssistantMessage = message
                }
            }
            ChatMessage.Role.System -> Unit
        }
    }

    // Set once a newer message with image/video content has been added.
    var hasLaterMedia = false
    for (index in messages.lastIndex downTo 0) {
        val message = messages[index]
        // Only assistant content has the rendered video link stripped.
        val visibleContent = if (message.role == ChatMessage.Role.Assistant) {
            message.content.withoutRenderedGeneratedVideoLink(message.videoUrl)
        } else {
            message.content
        }
        // The original instance is kept when nothing changed, and `stableMessage` may still
        // substitute another.
        val visibleMessage = if (visibleContent == message.content) {
            message
        } else {
            message.copy(content = visibleContent)
        }
        val stableVisibleMessage = stableMessage(visibleMessage)
        // Pinned status is checked before filtering, so a pinned message hidden from the list
        // still appears among the pinned messages.
        if (stableVisibleMessage.pinned) pinned += stableVisibleMessage
        // Drops a finished, empty assistant bubble with no media that is not generating, and drops
        // a system attachment caption. It also clears the caption of a user bubble that has an
        // image.
        val rendered = stableVisibleMessage.takeUnless { message ->
            message.role == ChatMessage.Role.Assistant &&
                !message.streaming &&
                message.content.isBlank() &&
                message.imageUrl.isNullOrBlank() &&
                message.videoUrl.isNullOrBlank() &&
                !message.isGeneratingMedia
        }?.takeUnless { message ->
            message.role == ChatMessage.Role.System &&
                isLegacyAttachmentCaption(message.content)
        }?.let { message ->
            if (
                message.role == ChatMessage.Role.User &&
                !message.imageUrl.isNullOrBlank() &&
                isLegacyImageAttachmentCaption(message.content)
            ) {
                emptyContentCopy(message)
            } else {
                message
            }
        } ?: continue
        // This branch handles messages with neither an image nor a video.
        if (rendered.imageUrl.isNullOrBlank() && rendered.videoUrl.isNullOrBlank()) {
            // `hasLaterMedia` means a newer media message is already visible, so an older start
            // notice is skipped.
            if (
                hasLaterMedia &&
                !rendered.isGeneratingMedia &&
                rendered.role == ChatMessage.Role.Assistant &&
                isMediaGenerationStartNotice(rendered.content)
            ) {
                continue
            }
            addVisible(rendered)
            continue
        }
        // A media bubble whose text is only a start or terminal notice keeps its media and loses
        // the text.
        val mediaMessage = if (
            rendered.role == ChatMessage.Role.Assistant &&
            (isMediaGenerationStartNotice(rendered.content) || isMediaGenerationTerminalNotice(rendered.content))
        ) {
            emptyContentCopy(rendered)
        } else {
            rendered
        }
        addVisible(mediaMessage)
        // Set only after a media message is added, so it affects older messages only.
        hasLaterMedia = true
    }
    // Restores oldest-first order after the backward walk.
    visible.reverse()
    pinned.reverse()
    return ChatDisplaySnapshot(
        messages = visible,
        messageIds = visibleIds,
        pinnedMessages = pinned,
        hasUserMessage = hasUserMessage,
        activeAssistantMessageId = firstAssistantMessageId,
        activeAssistantMessage = firstAssistantMessage,
        lastMessageId = firstVisibleMessageId,
        newsRequestTextByAssistantMessageId = userTitleByAssistantId
    )
}

/**
 * Needs the clip prefix and one of the listed extensions after trimming and lowercasing. "📎
 * Photo.JPG" matches.
 */
internal fun isLegacyImageAttachmentCaption(content: String): Boolean {
    val normalized = content.trim().lowercase()
    if (!normalized.startsWith("📎 ")) return false
    return LegacyImageExtensions.any { extension -> normalized.endsWith(extension) }
}

/**
 * Checks only the prefix, so captions for any file type match.
 */
internal fun isLegacyAttachmentCaption(content: String): Boolean =
    content.trimStart().startsWith("📎 ")

/**
 * Text longer than 180 characters is never treated as a notice, and shorter text matches on a
 * substring.
 */
internal fun isMediaGenerationStartNotice(content: String): Boolean {
    val normalized = content.trim().lowercase()
    if (normalized.length > 180) return false
    return normalized.contains("запустил генерацию") ||
        normalized.contains("генерация запущена") ||
        normalized.contains("начал генерацию")
}

/**
 * Strips trailing `.`, `!` and `…` before the exact set lookup. "Видео готово!" therefore matches.
 */
internal fun isMediaGenerationTerminalNotice(content: String): Boolean {
    val normalized = content.trim()
        .trimEnd('.', '!', '…')
        .trim()
        .lowercase()
    return normalized in MediaGenerationTerminalNotices
}

private val LegacyImageExtensions = listOf(".jpg", ".jpeg", ".png", ".webp", ".gif", ".heic", ".heif", ".avif")

private val MediaGenerationTerminalNotices = setOf(
    "изображение готово",
    "готовое изображение",
    "картинка готова",
    "готовая картинка",
    "видео готово",
    "готовое видео",
    "результат готов"
)
