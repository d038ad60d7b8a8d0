/*
 * Pure helpers for the chat view model: callers pass in all state and receive decisions, with no
 * state shared between the functions. resolveOutgoingMessageText turns the prompt, attachments and
 * an optional URL into the model text and the bubble text, fitting document context into a fixed
 * character budget through two passes of buildApiText. The draft functions decide which text and
 * timestamp survive a session remap or a storage-key switch. The remaining predicates gate
 * sending, polling, calendar tool calls, fact-confirmation prompts, recovery and background or
 * local persistence.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.chatDocumentModelContext
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.ui.components.FlowIconKind

/**
 * Removed provisional rows fall back to the previous ids; otherwise the provisional ids are kept.
 */
internal fun retainedRetryIdsAfterRejectedPreflight(
    provisionalRowsRemoved: Boolean,
    previousIds: RetryReplacementMessageIds,
    provisionalIds: RetryReplacementMessageIds
): RetryReplacementMessageIds = if (provisionalRowsRemoved) previousIds else provisionalIds

/**
 * A null panel clears the query and image and leaves an empty source list.
 */
internal fun ChatMessage.withWebSearchPanel(panel: WebSearchPanel?): ChatMessage =
    copy(
        webSearchQuery = panel?.query,
        webSearchSources = panel?.sources.orEmpty(),
        webSearchImage = panel?.image
    )

/**
 * Defaults chain: visibleUserText defaults to title and executionHint to visibleUserText, so
 * quickCommand("s", "Summarize", icon) uses "Summarize" for all three.
 */
internal fun quickCommand(
    id: String,
    title: String,
    icon: FlowIconKind,
    visibleUserText: String = title,
    behavior: QuickCommandBehavior = QuickCommandBehavior.AutoSend,
    executionHint: String = visibleUserText,
    followUpPrompt: String? = null
): QuickCommand = QuickCommand(
    id,
    title,
    icon,
    visibleUserText,
    behavior,
    executionHint,
    followUpPrompt
)

internal fun getDefaultSuggestions(): List<QuickCommand> = defaultSuggestions

/**
 * A null attachment becomes an empty list, so both overloads share one code path.
 */
internal fun resolveOutgoingMessageText(
    promptText: String,
    attachment: ChatAttachment?,
    urlAttachment: String?,
    displayOverride: String?
): ResolvedOutgoingMessageText? = resolveOutgoingMessageText(
    promptText = promptText,
    attachments = listOfNotNull(attachment),
    urlAttachment = urlAttachment,
    displayOverride = displayOverride
)

internal fun resolveOutgoingMessageText(
    promptText: String,
    attachments: List<ChatAttachment>,
    urlAttachment: String?,
    displayOverride: String?
): ResolvedOutgoingMessageText? {
    val prompt = promptText.trim()
    // Deduplicating by identityKey stops a repeated attachment from adding its context twice or
    // inflating the label count.
    val visibleAttachments = attachments.distinctBy { it.identityKey() }
    val documentAttachments = visibleAttachments.filterNot { it.isImage }
    // Attachments without a name drop out of the labels and also get no context in the loop below.
    val documentLabels = documentAttachments.mapNotNull(::chatDocumentAttachmentName)
    val standalone = urlAttachment?.trim()?.takeIf { it.isNotBlank() }
    // With no typed prompt, a default instruction is picked by the number of named documents, so
    // the model still gets a task.
    val fallbackPrompt = when {
        prompt.isNotBlank() -> prompt
        documentLabels.size == 1 -> "Проанализируй прикреплённый файл."
        documentLabels.size > 1 -> "Сравни прикреплённые файлы и найди важные расхождения."
        else -> ""
    }
    // The envelope is measured without document context to reserve room for it; an envelope of 377
    // characters leaves 16000 for documents.
    val envelopeLength = buildApiText(fallbackPrompt, standalone, null).length
    // Character budget left for document context after the prompt and URL.
    var remainingContextChars = (16377 - envelopeLength).coerceAtLeast(0)
    val documentContexts = mutableListOf<String>()
    documentAttachments.forEach { attachment ->
        chatDocumentAttachmentName(attachment)?.let { name ->
            if (remainingContextChars > 0) {
                // The remaining budget is the limit for each document, and a null result leaves
                // the budget unchanged. Each accepted context also pays 2 characters for the
                // "\n\n" join separator, so 16000 minus a 10000-character context leaves 5998.
                // Once the budget reaches 0, later documents are skipped.
                chatDocumentModelContext(name, attachment.text, remainingContextChars)
                    ?.also { context ->
                        remainingContextChars = (remainingContextChars - context.length - 2)
                            .coerceAtLeast(0)
                        documentContexts += context
                    }
            }
        }
    }
    // Null when nothing fit, so buildApiText uses its prompt-only branch.
    val attachment = documentContexts.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
    val modelText = buildApiText(fallbackPrompt, standalone, attachment)
        .ifBlank {
            // Image-only sends with no text get a default question; the image itself is not part
            // of this text.
            if (visibleAttachments.any { it.isImage }) "Что на фото?" else ""
        }
    // Returns null when there is nothing to send: no prompt, no URL, no named document and no
    // image.
    if (modelText.isBlank()) return null
    // Bubble text precedence is the override, then the typed prompt, then the URL, then an
    // attachment label; image sends show empty text.
    val visibleText = displayOverride?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: prompt.takeIf { it.isNotBlank() }
        ?: standalone
        ?: when {
            visibleAttachments.any { it.isImage } -> ""
            else -> documentLabels.singleOrNull()?.let { "📎 $it" }
                ?: documentLabels.takeIf { it.isNotEmpty() }?.let { "📎 ${it.size} файла" }
                ?: "Вложение"
        }
    return ResolvedOutgoingMessageText(
        apiText = modelText,
        displayText = visibleText,
        containsDocumentContext = documentContexts.isNotEmpty()
    )
}

/**
 * Context comes first, then a "---" separator line, then the prompt, with the URL after a blank
 * line. For prompt "hi", context "A" and URL "u", the result is "A\n\n---\n\nhi\n\nu". A URL with
 * a blank prompt part gets a default lead line.
 */
private fun buildApiText(
    prompt: String,
    standalone: String?,
    attachment: String?
): String {
    val promptPart = when {
        attachment != null && prompt.isNotBlank() -> "$attachment\n\n---\n\n$prompt"
        attachment != null -> attachment
        else -> prompt
    }
    return standalone?.let { url ->
        val fallbackPrompt = promptPart.ifBlank { "Проанализируй эту страницу:" }
        "$fallbackPrompt\n\n$url"
    } ?: promptPart
}

/**
 * Saved sessions are keyed by id. Unsaved chats share one draft per project, and a null project
 * gives "draft:new:".
 */
internal fun chatDraftStorageKey(sessionId: String?, projectId: String?): String =
    if (!sessionId.isNullOrBlank()) {
        "draft:session:$sessionId"
    } else {
        "draft:new:${projectId.orEmpty()}"
    }

/**
 * A restored draft applies only if the key and the mutation generation are unchanged since the
 * restore was requested, and it never overwrites non-blank composer text.
 */
internal fun shouldApplyRestoredChatDraft(
    requestedKey: String,
    currentKey: String,
    requestedMutationGeneration: Long,
    currentMutationGeneration: Long,
    restoredDraft: String,
    currentDraft: String
): Boolean =
    requestedKey == currentKey &&
        requestedMutationGeneration == currentMutationGeneration &&
        restoredDraft.isNotBlank() &&
        currentDraft.isBlank()

internal fun chatDraftAfterSessionRemap(
    activeComposerOwnsSource: Boolean,
    sourceRestorePending: Boolean,
    activeDraft: String,
    storedSourceDraft: String?,
    storedDestinationDraft: String?
): String {
    // Live composer text wins when the composer owns the source and no restore is pending;
    // otherwise a non-blank stored source draft beats the destination.
    if (activeComposerOwnsSource && !sourceRestorePending) return activeDraft
    return storedSourceDraft?.takeIf { it.isNotBlank() } ?: storedDestinationDraft.orEmpty()
}

internal fun chatDraftTimestampAfterSessionRemap(
    activeComposerOwnsSource: Boolean,
    sourceRestorePending: Boolean,
    storedSourceDraft: String?,
    storedSourceUpdatedAtMillis: Long?,
    storedDestinationDraft: String?,
    storedDestinationUpdatedAtMillis: Long?
): Long? = when {
    // Follows the same branches as chatDraftAfterSessionRemap, so the timestamp matches the chosen
    // text; the live-composer branch still reports the stored source time.
    activeComposerOwnsSource && !sourceRestorePending -> storedSourceUpdatedAtMillis
    !storedSourceDraft.isNullOrBlank() -> storedSourceUpdatedAtMillis
    !storedDestinationDraft.isNullOrBlank() -> storedDestinationUpdatedAtMillis
    else -> null
}

/**
 * A generation above 0 means the user edited the draft; untouched launch text is also kept.
 */
internal fun shouldPreserveActiveDraftAcrossStorageKeyChange(
    mutationGeneration: Long,
    currentDraft: String,
    initialLaunchText: String
): Boolean =
    mutationGeneration > 0L ||
        (initialLaunchText.isNotBlank() && currentDraft == initialLaunchText)

/**
 * Unlike a session remap, a non-blank destination draft takes precedence here.
 */
internal fun chatDraftAfterStorageKeySwitch(
    storedSourceDraft: String?,
    storedDestinationDraft: String?
): String = storedDestinationDraft?.takeIf { it.isNotBlank() } ?: storedSourceDraft.orEmpty()

internal fun chatDraftTimestampAfterStorageKeySwitch(
    storedSourceDraft: String?,
    storedSourceUpdatedAtMillis: Long?,
    storedDestinationDraft: String?,
    storedDestinationUpdatedAtMillis: Long?
): Long? = when {
    !storedDestinationDraft.isNullOrBlank() -> storedDestinationUpdatedAtMillis
    !storedSourceDraft.isNullOrBlank() -> storedSourceUpdatedAtMillis
    else -> null
}

/**
 * Each takeIf must pass; any failed condition yields null, so nothing is carried.
 */
internal fun storedDraftAwaitingRestoreToCarry(
    restoreWasPendingAtSend: Boolean,
    storedDraft: String?,
    draftKeyUnchanged: Boolean,
    mutationGenerationAtSend: Long,
    currentMutationGeneration: Long,
    currentDraft: String
): String? =
    storedDraft
        ?.takeIf { it.isNotBlank() }
        ?.takeIf { restoreWasPendingAtSend }
        ?.takeIf { draftKeyUnchanged }
        ?.takeIf { mutationGenerationAtSend == currentMutationGeneration }
        ?.takeIf { currentDraft.isBlank() }

/**
 * Clamping caps over-reported progress at 100 and negative progress at 0, and multiplying before
 * dividing keeps precision: 512 of 2048 gives 25. A zero or negative total gives null.
 */
internal fun attachmentTransferPercent(sentBytes: Long, totalBytes: Long): Int? {
    if (totalBytes <= 0L) return null
    return (sentBytes.coerceIn(0L, totalBytes) * 100L / totalBytes).toInt()
}

/**
 * Backoff: 1 s polls for the first 15 s, 2.5 s until 60 s, then 5 s.
 */
internal fun attachmentProcessingPollDelayMillis(elapsedMillis: Long): Long = when {
    elapsedMillis < 15_000L -> 1_000L
    elapsedMillis < 60_000L -> 2_500L
    else -> 5_000L
}

internal fun attachmentProcessingRegistrationMissExpired(elapsedMillis: Long): Boolean =
    elapsedMillis >= 30_000L

/**
 * Waits 5 s only for a known transfer outside private mode, otherwise 5 minutes.
 */
internal fun attachmentProcessingWaitLimitMillis(transferId: String?, privateMode: Boolean): Long =
    if (transferId != null && !privateMode) 5_000L else 300_000L

/**
 * Consent and read permission are always required; write permission only when requiresWrite.
 */
internal fun canExecuteCalendarCallAfterPermissionResult(
    consentGranted: Boolean,
    readPermissionGranted: Boolean,
    writePermissionGranted: Boolean,
    requiresWrite: Boolean
): Boolean = consentGranted && readPermissionGranted && (!requiresWrite || writePermissionGranted)

/**
 * Removable once moved to history, when there is no remote file, or after the tombstone is
 * committed.
 */
internal fun canRemoveAttachmentJournalIdentity(
    hasRemoteFile: Boolean,
    tombstoneCommitted: Boolean,
    transferredToHistory: Boolean
): Boolean = transferredToHistory || !hasRemoteFile || tombstoneCommitted

/**
 * Internal recovery bypasses all the busy checks.
 */
internal fun canStartChatSend(
    sending: Boolean,
    streamJobActive: Boolean,
    attachmentUploadActive: Boolean,
    internalRecovery: Boolean
): Boolean = internalRecovery || (!sending && !streamJobActive && !attachmentUploadActive)

internal fun effectiveChatWebSearchEnabled(requested: Boolean, privateModeEnabled: Boolean): Boolean =
    requested && !privateModeEnabled

/**
 * A deadline already past gives a negative remainder, so this fails for any non-negative minimum.
 */
internal fun hasCalendarToolExecutionBudget(
    nowMillis: Long,
    executionDeadlineAtMillis: Long,
    minimumBudgetMillis: Long
): Boolean = executionDeadlineAtMillis - nowMillis >= minimumBudgetMillis

/**
 * Defers while a stream runs but has not yet reported a response id.
 */
internal fun shouldDeferPendingRecovery(streamJobActive: Boolean, activeResponseId: String?): Boolean =
    streamJobActive && activeResponseId == null

internal fun shouldKeepResponseAliveInBackground(privateSession: Boolean): Boolean = !privateSession

internal fun shouldPersistChatLocally(privateModeEnabled: Boolean): Boolean = !privateModeEnabled

internal fun shouldRestoreComposerWebSearchOnRetry(voiceConversationAutoWeb: Boolean): Boolean =
    !voiceConversationAutoWeb

internal fun shouldShowFactConfirmation(
    force: Boolean,
    hasInFlightMessage: Boolean,
    justSent: Boolean,
    unconfirmedCount: Int,
    daysSinceLastShown: Long,
    lastShownAt: Long
): Boolean {
    // Never shown during an in-flight message, right after a send, or with nothing to confirm, and
    // force cannot override these. Otherwise it needs a day since the last showing and either 8+
    // unconfirmed facts or an earlier showing more than 5 days ago. For example, 3 facts, 6 days
    // and a prior showing give true.
    if (hasInFlightMessage || justSent || unconfirmedCount == 0) return false
    return force ||
        (daysSinceLastShown >= 1L &&
            (unconfirmedCount >= 8 || (lastShownAt > 0L && daysSinceLastShown > 5L)))
}

internal fun shouldStartPendingGenerationPolling(manuallyStopped: Boolean): Boolean = !manuallyStopped

/**
 * A changed generation means a newer navigation superseded this request.
 */
internal fun studyCourseNavigationIsCurrent(
    requestGeneration: Long,
    activeGeneration: Long,
    screenVisible: Boolean,
    messageStillVisible: Boolean
): Boolean = requestGeneration == activeGeneration && screenVisible && messageStillVisible
