/*
 * Pure helpers for the chat view model. They decide which image URIs are shown or transient, and
 * which private-mode attachment files to clean up. They classify failures by walking a throwable's
 * cause chain for HTTP status, Retry-After, IO transport and attachment errors. They discard stale
 * async results by comparing attempt ids and generation counters taken at send time with current
 * ones. They also map generation poll statuses to states and rebuild an agent chat context from
 * stored strings. None of them holds state: callers pass in snapshots and act on the returned
 * decision.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.agent.AgentEventType
import com.fentatro.app.data.agent.AgentSource
import com.fentatro.app.data.chat.PendingChatAttachmentRoute
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.util.FileSizeLimitExceededException
import retrofit2.HttpException
import java.io.IOException

/**
 * Preview URIs take priority over localImageUri. Blank ones are dropped and duplicates are removed
 * in first-seen order, so previews ["a", "", "a"] give ["a"]. Only with no usable preview does it
 * fall back to a non-blank localImageUri, and otherwise it returns empty.
 */
internal fun imageAttachmentDisplayUris(attachment: ChatAttachment): List<String> {
    val previewUris = attachment.imagePreviews
        .mapNotNull { it.localUri.takeIf(String::isNotBlank) }
        .distinct()
    if (previewUris.isNotEmpty()) {
        return previewUris
    }
    return listOfNotNull(attachment.localImageUri?.takeIf(String::isNotBlank))
}

internal fun imageAttachmentTransientPayloadUris(attachment: ChatAttachment): List<String> {
    // Non-image attachments have no transient payload, whatever URIs they carry.
    if (!attachment.isImage) return emptyList()
    val displayUris = imageAttachmentDisplayUris(attachment).toSet()
    // Returns localImageUri only when it is not also displayed, so a displayed image is
    // never treated as transient.
    return listOfNotNull(attachment.localImageUri)
        .filter(String::isNotBlank)
        .filterNot(displayUris::contains)
        .distinct()
}

internal fun privateAttachmentCleanupPlan(
    privateModeEnabled: Boolean,
    attachment: ChatAttachment?
): PrivateAttachmentCleanupPlan? {
    // No plan is returned outside private mode.
    if (!privateModeEnabled || attachment == null) return null
    val localUris = attachmentDurableLocalUris(attachment)
    val fileId = attachment.memoryFileId?.takeIf(String::isNotBlank)
    // A plan is built only when there is something to remove: a non-blank memory file id or at
    // least one durable local URI. A blank id is passed on as null.
    return if (fileId != null || localUris.isNotEmpty()) {
        PrivateAttachmentCleanupPlan(fileId, localUris)
    } else {
        null
    }
}

internal fun privateAttachmentCleanupPlansToSchedule(
    plans: Collection<PrivateAttachmentCleanupPlan>,
    retainedKey: String?
): List<PrivateAttachmentCleanupPlan> {
    // A null retainedKey keeps every plan; otherwise only plans whose key equals it are dropped.
    return plans.filterNot { retainedKey != null && it.key == retainedKey }
}

internal fun imageAttemptCleanupLocalUris(
    retainedUris: Collection<String>,
    createdUris: Collection<String>
): List<String> {
    // Blank retained URIs are ignored so they cannot match anything.
    val retained = retainedUris.filter(String::isNotBlank).toSet()
    // Returns the created URIs minus the retained ones: created ["x", "y", "x"] with retained
    // ["y"] gives ["x"].
    return createdUris
        .filter(String::isNotBlank)
        .distinct()
        .filterNot(retained::contains)
}

internal fun shouldDeleteUncommittedUploadedFile(
    committed: Boolean,
    uploadedFileId: String?,
    previousFileId: String?
): Boolean {
    // A file equal to previousFileId is still referenced, so it is kept even when the upload was
    // not committed.
    return !committed &&
        !uploadedFileId.isNullOrBlank() &&
        uploadedFileId != previousFileId
}

/**
 * Starts at the throwable itself and follows cause until it is null.
 */
private fun Throwable.chatQueueFailureChain(): Sequence<Throwable> =
    generateSequence(this) { it.cause }

/**
 * The outermost HttpException in the chain decides the status.
 */
internal fun Throwable.chatQueueHttpStatusCode(): Int? =
    chatQueueFailureChain()
        .filterIsInstance<HttpException>()
        .firstOrNull()
        ?.code()

internal fun Throwable.chatQueueRetryAfterMillis(): Long? {
    // A missing or non-numeric header, such as the HTTP-date form, yields null. "120" gives 120000
    // ms, and "-5" is clamped to 0.
    val headerSeconds = chatQueueFailureChain()
        .filterIsInstance<HttpException>()
        .firstOrNull()
        ?.response()
        ?.headers()
        ?.get("Retry-After")
        ?.trim()
        ?.toLongOrNull()
        ?: return null
    // Retry-After is in seconds; saturate instead of overflowing when converting to millis.
    return headerSeconds.coerceAtLeast(0L)
        .let { seconds -> if (seconds > Long.MAX_VALUE / 1000L) Long.MAX_VALUE else seconds * 1000L }
}

/**
 * An IOException at any depth counts, even when wrapped.
 */
internal fun Throwable.hasChatQueueTransportFailure(): Boolean =
    chatQueueFailureChain().any { it is IOException }

/**
 * Unsupported or oversized attachments are never retried. A null status is passed to
 * isTerminalChatQueueHttpFailure as it is.
 */
internal fun isRetryableAttachmentFailure(error: Throwable): Boolean =
    error.chatQueueFailureChain().none { it is UnsupportedAttachmentException || it is FileSizeLimitExceededException } &&
        !isTerminalChatQueueHttpFailure(error.chatQueueHttpStatusCode())

/**
 * Both the attempt id and the route must still match, so a result from an older attempt or another
 * route is ignored.
 */
internal fun isPendingAttachmentMutationCurrent(
    expectedAttemptId: Long,
    currentAttemptId: Long,
    expectedRoute: PendingChatAttachmentRoute,
    currentRoute: PendingChatAttachmentRoute
): Boolean = expectedAttemptId == currentAttemptId && expectedRoute == currentRoute

/**
 * The generation check catches edits that end in the same text as at send time, which string
 * equality alone would miss.
 */
internal fun shouldClearComposerDraftAfterSend(
    sentFromComposer: Boolean,
    draftAtSend: String,
    currentDraft: String,
    mutationGenerationAtSend: Long,
    currentMutationGeneration: Long
): Boolean =
    sentFromComposer &&
        draftAtSend == currentDraft &&
        mutationGenerationAtSend == currentMutationGeneration

/**
 * Unlike the draft check there is no composer flag here, and two null URLs count as equal.
 */
internal fun shouldClearComposerUrlAfterSend(
    urlAtSend: String?,
    currentUrl: String?,
    mutationGenerationAtSend: Long,
    currentMutationGeneration: Long
): Boolean =
    urlAtSend == currentUrl && mutationGenerationAtSend == currentMutationGeneration

internal fun resolveGenerationMessageTarget(
    messageId: String,
    visibleMessages: List<ChatMessage>,
    storedMessage: ChatMessage?
): GenerationMessageTarget? {
    // A stored message counts only if its id matches messageId.
    val stored = storedMessage?.takeIf { it.id == messageId }
    // The visible message is preferred over the stored one, and with neither the result is null.
    val mapped = visibleMessages.firstOrNull { it.id == messageId } ?: stored ?: return null
    // The flag reports whether a stored match existed, even when the visible message was used.
    return GenerationMessageTarget(mapped, stored != null)
}

internal fun generationPollState(
    rawStatus: String?,
    hasResultUrl: Boolean,
    hasError: Boolean
): GenerationPollState {
    // " In-Progress " normalizes to "in_progress", so case, dashes and spaces do not matter.
    val normalizedStatus = rawStatus
        ?.trim()
        ?.lowercase()
        ?.replace('-', '_')
        ?.replace(' ', '_')
        .orEmpty()
    return when (normalizedStatus) {
        "accepted", "queued", "in_progress", "pending", "generating", "processing",
        "waiting", "starting", "running", "rendering", "enqueued" ->
            GenerationPollState.Pending
        "success", "completed", "finished", "complete", "done", "ready", "succeeded" ->
            GenerationPollState.Succeeded
        "failed", "failure", "rejected", "canceled", "error", "cancelled", "expired" ->
            GenerationPollState.Failed
        "" -> when {
            // With no status, a result URL means success, an error means failure, and otherwise
            // the job is still pending.
            hasResultUrl -> GenerationPollState.Succeeded
            hasError -> GenerationPollState.Failed
            else -> GenerationPollState.Pending
        }
        else -> when {
            // An unrecognized status uses the same evidence but ends in Invalid instead of
            // Pending.
            hasResultUrl -> GenerationPollState.Succeeded
            hasError -> GenerationPollState.Failed
            else -> GenerationPollState.Invalid
        }
    }
}

internal fun finalAssistantContentAfterGenerationFailure(
    streamedContent: String,
    generationFailureReason: String?
): String {
    // Streamed text wins; only an empty or blank stream is replaced by the reason, or by "" when
    // the reason is null.
    return if (streamedContent.isBlank()) generationFailureReason.orEmpty() else streamedContent
}

/**
 * Starts from a copy of the existing status or a new one. It is always marked done, and a failed
 * delivery gets a fixed retry message as its summary.
 */
internal fun toolStatusAfterDelivery(
    existing: ToolStatus?,
    toolName: String,
    successSummary: String,
    delivered: Boolean
): ToolStatus =
    (existing ?: ToolStatus(toolName)).copy(
        done = true,
        summary = if (delivered) successSummary else "Не удалось передать результат. Повтори запрос.",
        failed = !delivered
    )

internal fun restoreAgentChatContext(
    eventId: String?,
    source: String?,
    type: String?,
    title: String?,
    summary: String?,
    relatedData: String?,
    suggestedActions: String?,
    startPrompt: String?,
    webSearchEnabled: Boolean
): AgentChatContext? {
    // Without a non-blank event id there is no context to restore.
    val id = eventId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // Each related-data line is "key=value"; lines without a non-empty key are skipped.
    val related = relatedData.orEmpty().lineSequence()
        .mapNotNull { line ->
            val separator = line.indexOf('=')
            // Splits at the first '=', so "a=b=c" gives "a" to "b=c" and "=x" is skipped. For
            // repeated keys, toMap keeps the last value.
            if (separator <= 0) null else line.take(separator) to line.substring(separator + 1)
        }
        .toMap()
    // Source and type must match an enum name exactly; otherwise they fall back to SYSTEM and
    // RECOMMENDATION.
    return AgentChatContext(
        eventId = id,
        source = AgentSource.entries.firstOrNull { it.name == source } ?: AgentSource.SYSTEM,
        type = AgentEventType.entries.firstOrNull { it.name == type } ?: AgentEventType.RECOMMENDATION,
        title = title.orEmpty(),
        summary = summary.orEmpty(),
        relatedData = related,
        suggestedActions = suggestedActions
            .orEmpty()
            .lineSequence()
            .map(String::suggestedActionFromLine)
            .filter(::isSuggestedActionPresent)
            .toList(),
        startPrompt = startPrompt.orEmpty(),
        webSearchEnabled = webSearchEnabled
    )
}

/** One suggested action from its stored line, which holds the label as written. */
internal fun String.suggestedActionFromLine(): String = trim()

/** Blank lines of the stored list carry no action. */
internal fun isSuggestedActionPresent(action: String): Boolean = action.isNotBlank()

/** User-facing text for a failed attachment: the reason for unsupported files, else a general read failure. */
internal fun readableAttachmentError(error: Throwable): String {
    val chain = generateSequence(error) { it.cause }
    // An unsupported-attachment message takes precedence over the size check; one with a null
    // message falls through.
    chain.filterIsInstance<UnsupportedAttachmentException>().firstOrNull()?.message?.let { return it }
    if (chain.any { it is FileSizeLimitExceededException }) {
        return "Вложение слишком большое. Выбери файл меньшего размера."
    }
    // Any other failure gets the generic could-not-read text.
    return "Не удалось прочитать файл"
}
