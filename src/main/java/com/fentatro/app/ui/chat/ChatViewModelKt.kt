/*
 * Helpers for the chat screen's state decisions: whether health tools are allowed, which text is
 * sent, stored or replayed, calendar permission batches, shared-link revocation, header actions,
 * web search and stream probing. The ChatUiState extensions keep composer attachments as one
 * primary `attachment` plus `additionalAttachments`. Every attachment edit flattens them with
 * composerAttachments, changes the list, and rebuilds both fields through withComposerAttachments.
 * Each function is pure and returns a new state copy, so callers must store the result.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.chat.safeAgentDiscussionTitle
import com.fentatro.app.domain.models.ChatMessage

/**
 * Cap applied in withComposerAttachments after sorting, so any attachment sorted past the eighth
 * slot is dropped silently.
 */
internal const val MaxAttachmentsPerMessage = 8

/** Health tools are allowed in a health context, or when a personal question mentions health topics. */
internal fun shouldAllowHealthToolForContext(context: AgentChatContext?, visibleUserText: String): Boolean {
    if (context?.source == com.fentatro.app.data.agent.AgentSource.HEALTH) return true
    val normalized = visibleUserText.lowercase()
    val healthTerms = listOf(
        "здоров", "самочув", "health", "сон", "спал", "трениров", "пульс", "давлен",
        "шаг", "калори", "активност",
    )
    val personalTerms = listOf(
        "мой", "моя", "моё", "мое", "мои", "мою", "мне", "у меня", " я ",
        "я спал", "я спала",
    )
    // Needs both a health term and a personal marker, matched as substrings of the lowercased
    // text. The space-bracketed personal term cannot match at index zero, so the startsWith check
    // covers text that begins with that word.
    return healthTerms.any(normalized::contains) && (normalized.startsWith("я ") || personalTerms.any(normalized::contains))
}

/**
 * Returns null when the API text is blank, longer than 16384 characters, or equal to the display
 * text after trimming. For example, apiText "  hi " with displayText "hi" gives null, so only a
 * distinct hidden context is stored.
 */
internal fun hiddenModelContextForPersistence(apiText: String, displayText: String): String? =
    apiText.takeIf { it.isNotBlank() && it.length <= 16384 && it.trim() != displayText.trim() }

internal fun replayOutgoingMessageText(message: ChatMessage): ResolvedOutgoingMessageText {
    // Falls back to the visible content when no hidden context was stored, which mirrors the null
    // cases of hiddenModelContextForPersistence.
    val modelText = message.hiddenModelContext ?: message.content
    return ResolvedOutgoingMessageText(
        apiText = modelText,
        displayText = message.content,
        containsDocumentContext = com.fentatro.app.data.chat.hasChatDocumentModelContext(modelText),
    )
}

/** An unchanged typed edit may reuse only the pending context for the same generation and visible text. */
internal fun PendingBranchDraftContext?.unchangedOverrideOrNull(draft: String, mutationGeneration: Long): ResolvedOutgoingMessageText? =
    this
        ?.takeIf { it.mutationGeneration == mutationGeneration && it.visibleText == draft }
        ?.let { ResolvedOutgoingMessageText(it.hiddenModelContext, it.visibleText, com.fentatro.app.data.chat.hasChatDocumentModelContext(it.hiddenModelContext)) }

/** Prefers a non-blank server title and passes the chosen title through the agent discussion title check. */
internal fun visibleStreamSessionTitle(serverTitle: String?, fallbackTitle: String, context: AgentChatContext?): String =
    safeAgentDiscussionTitle(serverTitle?.takeIf(String::isNotBlank) ?: fallbackTitle, context)

/**
 * The primary slot may be null. distinctBy keeps the first entry for each identityKey, so the
 * primary attachment wins over a duplicate in the additional list.
 */
internal fun com.fentatro.app.ui.chat.ChatUiState.composerAttachments(): List<ChatAttachment> =
    listOfNotNull(attachment).plus(additionalAttachments).distinctBy { it.identityKey() }

internal fun com.fentatro.app.ui.chat.ChatUiState.hasActiveAttachmentWork(): Boolean =
    uploading || attachmentTransfers.any(ChatAttachmentTransfer::isActive)

/**
 * Drops any transfer with the same id and appends the new one, so an updated transfer moves to the
 * end of the list.
 */
internal fun com.fentatro.app.ui.chat.ChatUiState.withAttachmentTransfer(
    transfer: ChatAttachmentTransfer,
): com.fentatro.app.ui.chat.ChatUiState = copy(attachmentTransfers = attachmentTransfers.filterNot { it.id == transfer.id } + transfer)

internal fun com.fentatro.app.ui.chat.ChatUiState.withoutAttachmentTransfer(
    transferId: String,
): com.fentatro.app.ui.chat.ChatUiState = copy(attachmentTransfers = attachmentTransfers.filterNot { it.id == transferId })

internal fun com.fentatro.app.ui.chat.ChatUiState.withComposerAttachments(
    attachments: List<ChatAttachment>,
): com.fentatro.app.ui.chat.ChatUiState {
    // A null or non-positive queueOrder maps to Long.MIN_VALUE, which puts unordered items first.
    // The sort is stable, so items with equal keys keep their input order. Orders [5, null, 2]
    // become [null, 2, 5].
    val ordered = attachments.distinctBy { it.identityKey() }
        .sortedWith(compareBy { it.queueOrder?.takeIf { order -> order > 0 } ?: Long.MIN_VALUE })
        .take(MaxAttachmentsPerMessage)
    return copy(attachment = ordered.firstOrNull(), additionalAttachments = ordered.drop(1))
}

internal fun com.fentatro.app.ui.chat.ChatUiState.withAttachmentAdded(
    value: ChatAttachment,
): com.fentatro.app.ui.chat.ChatUiState = withComposerAttachments(composerAttachments() + value)

internal fun com.fentatro.app.ui.chat.ChatUiState.withAttachmentReplaced(
    previous: ChatAttachment?,
    replacement: ChatAttachment,
): com.fentatro.app.ui.chat.ChatUiState {
    val current = composerAttachments()
    val updated = previous?.let { target ->
        val targetKey = target.identityKey()
        // An entry matches the target by reference or by identity key. If nothing matched, the
        // replacement is appended. A null previous always appends.
        current.map { value ->
            if (value === target || value.identityKey() == targetKey) replacement else value
        }.let { values -> if (values.any { it === replacement }) values else values + replacement }
    } ?: (current + replacement)
    return withComposerAttachments(updated)
}

internal fun com.fentatro.app.ui.chat.ChatUiState.withoutAttachment(
    value: ChatAttachment,
): com.fentatro.app.ui.chat.ChatUiState {
    val key = value.identityKey()
    return withComposerAttachments(composerAttachments().filterNot { it === value || it.identityKey() == key })
}

internal fun mergeCalendarPermissionBatch(
    currentRequestId: Int,
    currentRequiresWrite: Boolean,
    requestAlreadyPending: Boolean,
    incomingRequiresWrite: Boolean,
): CalendarPermissionBatch {
    // A pending request keeps its id so that new needs merge into it. Otherwise the id increments
    // and wraps from Int.MAX_VALUE to 1 instead of overflowing. requiresWrite is ORed, so a write
    // need stays in the batch once added.
    val requestId = if (requestAlreadyPending) {
        currentRequestId
    } else if (currentRequestId == Int.MAX_VALUE) {
        1
    } else {
        currentRequestId + 1
    }
    return CalendarPermissionBatch(
        requestId = requestId,
        requiresWrite = currentRequiresWrite || incomingRequiresWrite,
    )
}

internal fun shouldRequestCalendarWriteAfterReadResult(
    consentGranted: Boolean,
    readPermissionGranted: Boolean,
    writePermissionGranted: Boolean,
    requiresWrite: Boolean,
    launchedRequestRequiredWrite: Boolean?,
): Boolean = consentGranted &&
    readPermissionGranted &&
    requiresWrite &&
    !writePermissionGranted &&
    launchedRequestRequiredWrite == false

internal fun ChatUiState.withVoiceConversationFailureDraft(value: String): ChatUiState = copy(
    draft = limitChatInput(value.trim()),
    draftHasVoice = true,
)

internal fun branchSessionStateAfterReset(
    resetState: ChatUiState,
    sourceState: ChatUiState,
): ChatUiState = resetState.copy(
    webSearchEnabled = sourceState.webSearchEnabled,
    detailedAnswerEnabled = sourceState.detailedAnswerEnabled,
    projectId = sourceState.projectId,
    projectName = sourceState.projectName,
    agentContext = sourceState.agentContext,
)

internal fun sharedLinkRequestIsCurrent(requestSessionId: String, activeSessionId: String?): Boolean =
    requestSessionId == activeSessionId

internal fun shouldRevokeCompletedSharedLink(
    requestSessionId: String,
    activeSessionId: String?,
    requestGeneration: Long,
    activeGeneration: Long,
    requestActive: Boolean,
): Boolean =
    !requestActive || requestGeneration != activeGeneration ||
        !sharedLinkRequestIsCurrent(requestSessionId, activeSessionId)

internal fun chatHeaderAction(
    privateModeEnabled: Boolean,
    privateModeLocked: Boolean,
): ChatHeaderAction = when {
    // Checked first, so an unlocked mode always offers the privacy choice whatever its enabled
    // value.
    !privateModeLocked -> ChatHeaderAction.PrivacyChoice
    privateModeEnabled -> ChatHeaderAction.PrivateIndicator
    else -> ChatHeaderAction.Share
}

internal fun privateFlagForRequest(privateModeEnabled: Boolean): Boolean? =
    if (privateModeEnabled) true else null

internal fun voiceConversationWebSearchEnabled(
    networkAvailable: Boolean,
    privateModeEnabled: Boolean,
): Boolean = effectiveChatWebSearchEnabled(networkAvailable, privateModeEnabled)

internal fun resolvedChatWebSearchEnabled(
    requested: Boolean,
    networkAvailable: Boolean,
    privateModeEnabled: Boolean,
    voiceConversationAutoWeb: Boolean,
): Boolean =
    if (voiceConversationAutoWeb) {
        // Auto-web voice mode ignores the requested toggle and passes network availability as the
        // request.
        voiceConversationWebSearchEnabled(networkAvailable, privateModeEnabled)
    } else {
        effectiveChatWebSearchEnabled(requested, privateModeEnabled)
    }

internal fun shouldProbeActiveStreamAfterForegroundReturn(
    backgroundedAtMs: Long?,
    lastProgressAtMs: Long,
    nowMs: Long,
    quietThresholdMs: Long = 2_000L,
): Boolean {
    // With no background timestamp there is nothing to probe.
    val hiddenAt = backgroundedAtMs ?: return false
    // A clock earlier than either timestamp returns false instead of giving a negative gap.
    if (nowMs < hiddenAt || nowMs < lastProgressAtMs) return false
    // The gap is measured from the later of the two events. With hidden 10_000, progress 11_000
    // and now 13_500, the gap is 2_500, which is at least 2_000, so the result is true.
    return nowMs - maxOf(hiddenAt, lastProgressAtMs) >= quietThresholdMs
}
