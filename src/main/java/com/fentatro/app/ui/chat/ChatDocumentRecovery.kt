/*
 * Decides how to recover when a document attached to a chat turn can no longer be found, and
 * rewrites attachment lists and messages once recovery succeeds. missingDocumentRecoveryAction
 * picks the next step from the current flags, and after() marks that step as spent, so alternating
 * the two moves from same-id retry through inline retry and reupload to Fail. The remaining
 * helpers find the affected attachment, swap in a replacement only when exactly one match exists,
 * build dedupe keys and deletion plans, and judge whether a stream error can still be recovered.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.memory.PendingAttachmentVisibility
import com.fentatro.app.domain.models.ChatDocumentAttachment
import com.fentatro.app.domain.models.ChatMessage

/**
 * Branch order is the priority. A visible same id always gets one retry first. A definitely
 * missing file skips the inline retry. Example: sameIdRetryUsed true, file not definitely missing,
 * inline context present and unused gives RetryInline; after that is recorded, a durable local
 * copy gives Reupload.
 */
internal fun missingDocumentRecoveryAction(
    state: MissingDocumentRecoveryState,
    sameIdVisible: Boolean,
    hasDurableLocalCopy: Boolean,
    hasInlineModelContext: Boolean = false,
    fileDefinitelyMissing: Boolean = false
): MissingDocumentRecoveryAction = when {
    !state.sameIdRetryUsed && sameIdVisible -> MissingDocumentRecoveryAction.RetrySameId
    fileDefinitelyMissing && !state.reuploadUsed && hasDurableLocalCopy -> MissingDocumentRecoveryAction.Reupload
    fileDefinitelyMissing -> MissingDocumentRecoveryAction.Fail
    !state.inlineRetryUsed && hasInlineModelContext -> MissingDocumentRecoveryAction.RetryInline
    !state.reuploadUsed && hasDurableLocalCopy -> MissingDocumentRecoveryAction.Reupload
    else -> MissingDocumentRecoveryAction.Fail
}

internal fun MissingDocumentRecoveryState.after(
    action: MissingDocumentRecoveryAction
): MissingDocumentRecoveryState = when (action) {
    MissingDocumentRecoveryAction.RetrySameId -> copy(sameIdRetryUsed = true)
    MissingDocumentRecoveryAction.RetryInline -> copy(inlineRetryUsed = true)
    MissingDocumentRecoveryAction.Reupload -> copy(reuploadUsed = true)
    // Fail leaves the state unchanged, so the same inputs keep yielding Fail.
    MissingDocumentRecoveryAction.Fail -> this
}

internal fun missingDocumentAttachment(
    attachments: List<ChatAttachment>,
    hintedFileId: String?,
    visibilityByFileId: Map<String, PendingAttachmentVisibility>
): ChatAttachment? {
    val documents = attachments.filter { !it.isImage && !it.memoryFileId.isNullOrBlank() }
    // A non-blank hint decides alone. It returns the document only if exactly one document carries
    // that id, and otherwise null, without falling back to visibility.
    hintedFileId?.trim()?.takeIf { it.isNotBlank() }?.let { hint ->
        return documents.singleOrNull { it.memoryFileId == hint }
    }
    // Without a hint, ids shared by several documents are treated as ambiguous. The first document
    // whose id is unique and reported Missing is chosen.
    val counts = documents.mapNotNull { it.memoryFileId }.groupingBy { it }.eachCount()
    return documents.firstOrNull { attachment ->
        val fileId = attachment.memoryFileId ?: return@firstOrNull false
        counts[fileId] == 1 && visibilityByFileId[fileId] == PendingAttachmentVisibility.Missing
    }
}

internal fun singleUnambiguousRecoveryDocument(
    attachments: List<ChatAttachment>,
    hintedFileId: String?
): ChatAttachment? = if (hintedFileId.isNullOrBlank()) {
    // Images are counted before the image check. One id-bearing image, or one image plus one
    // document, therefore yields null.
    attachments.filter { !it.memoryFileId.isNullOrBlank() }.singleOrNull()?.takeUnless { it.isImage }
} else null

internal fun replaceRecoveredDocumentAttachment(
    attachments: List<ChatAttachment>,
    targetFileId: String,
    replacement: ChatAttachment
): List<ChatAttachment>? {
    if (targetFileId.isBlank() || replacement.isImage) return null
    val matchingIndexes = attachments.indices.filter { index ->
        val attachment = attachments[index]
        !attachment.isImage && attachment.memoryFileId == targetFileId
    }
    // Zero or several matches return null rather than guessing which one to replace.
    if (matchingIndexes.size != 1) return null
    val targetIndex = matchingIndexes.single()
    return attachments.mapIndexed { index, attachment -> if (index == targetIndex) replacement else attachment }
}

internal fun documentRecoveryKey(attachment: ChatAttachment): String? {
    if (attachment.isImage) return null
    // The local URI wins over the remote id. The prefixes keep the two kinds of key apart:
    // localDocumentUri " a " gives "local:a".
    attachment.localDocumentUri?.trim()?.takeIf { it.isNotBlank() }?.let { return "local:$it" }
    return attachment.memoryFileId?.trim()?.takeIf { it.isNotBlank() }?.let { "remote:$it" }
}

internal fun ChatMessage.withRecoveredPublicDocumentAttachments(attachments: List<ChatAttachment>): ChatMessage {
    // The first document fills the single-document fields, and the list holds every document. No
    // documents leaves both fields null.
    val documents = attachments.filter { !it.isImage }
    return copy(
        documentAttachmentName = documents.firstOrNull()?.filename,
        documentAttachmentFileId = documents.firstOrNull()?.memoryFileId,
        documentAttachments = documents.map { ChatDocumentAttachment(name = it.filename, fileId = it.memoryFileId) }
    )
}

internal fun releasedDocumentDeletionPlan(
    attachment: ChatAttachment?,
    accountHash: String
): ReleasedDocumentDeletionPlan? {
    // No plan without a non-blank remote file id and account hash. Any local URI is listed as
    // retained.
    if (attachment == null || attachment.isImage || accountHash.isBlank()) return null
    val fileId = attachment.memoryFileId?.takeIf { it.isNotBlank() } ?: return null
    return ReleasedDocumentDeletionPlan(
        fileId = fileId,
        accountHash = accountHash,
        retainedLocalUris = listOfNotNull(attachment.localDocumentUri?.takeIf { it.isNotBlank() })
    )
}

/**
 * Recoverable if the request was refused before streaming, or if no text or side effect had
 * arrived yet.
 */
internal fun canRecoverMissingDocumentStreamError(
    requestRejectedBeforeStream: Boolean,
    assistantTextReceived: Boolean,
    sideEffectReceived: Boolean
): Boolean = requestRejectedBeforeStream || (!assistantTextReceived && !sideEffectReceived)
