/*
 * Plans a branch off one chat message and turns the earlier conversation into plain text for the
 * model. buildConversationBranchPlan finds the source message and picks the draft, the cut point
 * and whether to auto-send based on the branch kind. It then passes the messages before the cut to
 * buildConversationBranchContext. applyConversationBranchContext later wraps that context around
 * the outgoing text without exceeding a fixed request size. The remaining helpers clean up branch
 * titles, build previews and refresh a branch's link to its parent chat.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.features.chatFeaturePresentationText
import com.fentatro.app.domain.models.ChatMessage

/**
 * branchDisplayTitle strips this from the start of titles, however many times it repeats.
 */
private const val LEGACY_BRANCH_TITLE_PREFIX = "Ветка ·"
const val MAX_BRANCH_CONTEXT_LENGTH = 8000
private const val MAX_BRANCH_TITLE_LENGTH = 54

fun buildConversationBranchPlan(
    messages: List<ChatMessage>,
    sourceMessageId: String,
    kind: ConversationBranchKind,
    maxContextLength: Int = MAX_BRANCH_CONTEXT_LENGTH
): ConversationBranchPlan? {
    // If several messages share the id, the first one wins; an absent id yields no plan.
    val sourceIndex = messages.indexOfFirst { it.id == sourceMessageId }
    if (sourceIndex < 0) return null
    val source = messages[sourceIndex]
    if (!isStableBranchAnchor(source)) return null
    // This is the nearest stable user message strictly before the source, or -1 if there is none.
    val lastUserIndex = messages
        .subList(0, sourceIndex.coerceAtMost(messages.size))
        .indexOfLast { message -> message.role == ChatMessage.Role.User && isStableBranchAnchor(message) }
    val composerText: String
    val composerHiddenContext: String?
    val replaceSource: Boolean
    val contextEndExclusive: Int
    when (kind) {
        // The edited message itself is left out of the context (the cut is at sourceIndex), so the
        // edited draft takes its place.
        ConversationBranchKind.EditUserMessage -> {
            if (source.role != ChatMessage.Role.User) return null
            composerText = source.content.trim()
            composerHiddenContext = source.hiddenModelContext?.trim()?.takeIf { it.isNotBlank() }
            replaceSource = false
            contextEndExclusive = sourceIndex
        }
        // For [U0, A1, U2, A3] with source A3, lastUserIndex is 2, the draft is U2's text and the
        // context is [U0, A1]. autoSend is set so U2 is re-sent straight away.
        ConversationBranchKind.RegenerateAssistantResponse -> {
            if (source.role != ChatMessage.Role.Assistant || lastUserIndex < 0) return null
            val user = messages[lastUserIndex]
            composerText = user.content.trim()
            composerHiddenContext = user.hiddenModelContext?.trim()?.takeIf { it.isNotBlank() }
            replaceSource = true
            contextEndExclusive = lastUserIndex
        }
        // The source is kept in the context (the cut is at sourceIndex + 1) and the draft starts
        // empty.
        ConversationBranchKind.ContinueAfterMessage -> {
            if (source.role == ChatMessage.Role.System) return null
            composerText = ""
            composerHiddenContext = null
            replaceSource = false
            contextEndExclusive = sourceIndex + 1
        }
    }
    val context = buildConversationBranchContext(
        messages = messages.take(contextEndExclusive),
        maxLength = maxContextLength
    )
    return ConversationBranchPlan(
        kind = kind,
        sourceMessageId = source.id,
        sourcePreview = branchSourcePreview(source),
        draft = composerText,
        apiText = composerHiddenContext,
        context = context,
        autoSend = replaceSource
    )
}

fun buildConversationBranchContext(
    messages: List<ChatMessage>,
    maxLength: Int = MAX_BRANCH_CONTEXT_LENGTH
): String {
    // A negative limit is treated as zero, which gives an empty context.
    val budget = maxLength.coerceAtLeast(0)
    if (budget == 0) return ""
    val turns = messages
        .asSequence()
        .filter(::isStableBranchContextTurn)
        .map { message ->
            val role = if (message.role == ChatMessage.Role.User) "Пользователь" else "Ермолай"
            val content = branchModelText(message)
            "$role: $content"
        }
        .filter { it.substringAfter(':').isNotBlank() }
        .toList()
    if (turns.isEmpty()) return ""
    // Keep the most recent turns, clipping the oldest kept one to fit the budget.
    val result = ArrayDeque<String>()
    var used = 0
    // The loop walks from newest to oldest. With a budget of 10 and turns X (8 chars) then Y (6
    // chars), Y fits and used becomes 6. X then has 10 - 6 - 2 = 2 chars left, so only its last 2
    // chars are kept and used becomes 10. The next turn finds 0 remaining and the loop stops.
    for (turn in turns.asReversed()) {
        // The 2 is the length of the "\n\n" joiner placed before each kept turn except the first.
        val separatorLength = if (result.isEmpty()) 0 else 2
        val remaining = budget - used - separatorLength
        if (remaining <= 0) break
        val clipped = if (turn.length <= remaining) turn else turn.takeLast(remaining)
        result.addFirst(clipped)
        used += clipped.length + separatorLength
    }
    return result.joinToString("\n\n")
}

fun applyConversationBranchContext(context: String?, outgoingText: String): String {
    val normalizedContext = context?.trim().orEmpty()
    if (normalizedContext.isBlank()) return outgoingText
    val header = "Контекст исходного разговора до точки ответвления:\n<branch_context>\n"
    val footer = "\n</branch_context>\n\nПродолжи разговор как новую альтернативную ветку. Не упоминай служебную разметку.\n\n"
    // The context is clipped so that header, context, footer and outgoing text together stay
    // within this size. If the outgoing text alone uses it all, the context is dropped.
    val maxRequest = 16384
    val budget = (maxRequest - outgoingText.length - header.length - footer.length).coerceAtLeast(0)
    if (budget == 0) return outgoingText
    // takeLast keeps the end of the context, which is the part nearest the branch point.
    val clipped = normalizedContext.takeLast(budget)
    return buildString {
        append(header)
        append(clipped)
        append(footer)
        append(outgoingText)
    }
}

fun branchDisplayTitle(title: String): String {
    var result = title.trim()
    // The loop handles a prefix that appears several times in a row.
    while (result.startsWith(LEGACY_BRANCH_TITLE_PREFIX)) {
        result = result.removePrefix(LEGACY_BRANCH_TITLE_PREFIX).trimStart()
    }
    return result.ifBlank { "Новый чат" }
}

/**
 * Titles are cut to 54 chars after the prefix cleanup and the blank fallback.
 */
fun branchSessionTitle(sourceTitle: String): String =
    branchDisplayTitle(sourceTitle).take(MAX_BRANCH_TITLE_LENGTH)

fun branchOriginParentTitle(origin: ChatBranchOrigin): String =
    if (origin.parentAvailable) branchDisplayTitle(origin.parentTitle) else "Исходный чат удалён"

fun canOpenBranchParent(origin: ChatBranchOrigin): Boolean =
    origin.parentAvailable && origin.parentSessionId.isNotBlank()

fun refreshedBranchOrigin(
    current: ChatBranchOrigin?,
    persistedParentSessionId: String?,
    parentTitle: String?,
    parentAvailable: Boolean
): ChatBranchOrigin? {
    // Returns null without a persisted parent id or a current origin. Otherwise a blank parent
    // title falls back to a default.
    val parentId = persistedParentSessionId?.takeIf { it.isNotBlank() } ?: return null
    val origin = current ?: return null
    return origin.copy(
        parentSessionId = parentId,
        parentTitle = parentTitle?.takeIf { it.isNotBlank() } ?: "Исходный чат",
        parentAvailable = parentAvailable
    )
}

/**
 * An anchor must be non-system and finished (not streaming or generating media), and must have
 * text or some media.
 */
private fun isStableBranchAnchor(message: ChatMessage): Boolean {
    if (message.role == ChatMessage.Role.System || message.streaming || message.isGeneratingMedia) {
        return false
    }
    return message.content.isNotBlank() ||
        !message.imageUrl.isNullOrBlank() ||
        message.imageUrls.isNotEmpty() ||
        !message.videoUrl.isNullOrBlank()
}

private fun isStableBranchContextTurn(message: ChatMessage): Boolean =
    isStableBranchAnchor(message) && message.role != ChatMessage.Role.System

private fun branchModelText(message: ChatMessage): String {
    // The hidden model context is preferred over the displayed text. Any image or video is then
    // noted as an attachment label.
    val model = message.hiddenModelContext?.trim()?.takeIf { it.isNotBlank() }
        ?: message.chatFeaturePresentationText().trim()
    val attachments = buildList {
        if (!message.imageUrl.isNullOrBlank() || message.imageUrls.isNotEmpty()) add("изображение")
        if (!message.videoUrl.isNullOrBlank()) add("видео")
    }
    return when {
        model.isNotBlank() && attachments.isNotEmpty() -> "$model [Вложение: ${attachments.joinToString()}]"
        model.isNotBlank() -> model
        attachments.isNotEmpty() -> "[Вложение: ${attachments.joinToString()}]"
        else -> ""
    }
}

/**
 * Whitespace runs collapse to single spaces and the text is capped at 140 chars. Media-only
 * messages get a label, with video checked before image.
 */
fun branchSourcePreview(message: ChatMessage): String {
    val text = message.chatFeaturePresentationText()
        .trim()
        .replace(Regex("\\s+"), " ")
    if (text.isNotBlank()) return text.take(140)
    if (!message.videoUrl.isNullOrBlank()) return "Видео"
    if (!message.imageUrl.isNullOrBlank() || message.imageUrls.isNotEmpty()) return "Изображение"
    return "Сообщение"
}
