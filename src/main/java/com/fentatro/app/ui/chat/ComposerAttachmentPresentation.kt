/*
 * Turns attachment state into chip data for the chat composer. Both
 * composerFilePreviewPresentation overloads pass names through normalizedChatAttachmentFilename,
 * compactComposerAttachmentFilename and composerAttachmentTypeLabel, then build a
 * ComposerFilePreviewPresentation. One overload works from plain upload flags and the other from a
 * ChatAttachmentTransfer, whose stage sets the status and progress. attachmentServerTransferStage
 * maps server status strings onto those stages.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.util.repairLikelyUtf8Mojibake

internal fun composerFilePreviewPresentation(
    uploading: Boolean,
    uploadFilename: String?,
    uploadProgress: Int?,
    readyFilename: String?,
    uploadingImage: Boolean = false,
): ComposerFilePreviewPresentation? {
    // The elvis binds only to the else branch. An upload with a null uploadFilename still gets a
    // chip, named by the normalization fallback, while a null readyFilename outside an upload
    // returns null.
    val raw = if (uploading) uploadFilename else readyFilename ?: return null
    val full = normalizedChatAttachmentFilename(raw)
    val typeLabel = when {
        uploading && uploadingImage -> "ФОТО"
        else -> composerAttachmentTypeLabel(full)
    }
    // Progress is dropped unless uploading and clamped, so 130 becomes 100. Stage and statusLabel
    // come from the class defaults.
    return ComposerFilePreviewPresentation(
        fullFilename = full,
        displayFilename = compactComposerAttachmentFilename(full),
        typeLabel = typeLabel,
        uploading = uploading,
        uploadProgressPercent = uploadProgress?.takeIf { uploading }?.coerceIn(0, 100),
        imageUpload = uploading && uploadingImage,
    )
}

internal fun ChatAttachmentTransfer.isActive(): Boolean = stage in setOf(
    ChatAttachmentTransferStage.Waiting,
    ChatAttachmentTransferStage.Uploading,
    ChatAttachmentTransferStage.Processing,
)

/**
 * The preferred id wins only while active. Otherwise the first Uploading transfer is taken, then
 * Processing, then Waiting. Ready and Error transfers are never returned, and an empty list gives
 * null.
 */
internal fun activeAttachmentTransferForStop(
    transfers: List<ChatAttachmentTransfer>,
    preferredId: String?,
): ChatAttachmentTransfer? =
    transfers.firstOrNull { it.id == preferredId && it.isActive() }
        ?: transfers.firstOrNull { it.stage == ChatAttachmentTransferStage.Uploading }
        ?: transfers.firstOrNull { it.stage == ChatAttachmentTransferStage.Processing }
        ?: transfers.firstOrNull { it.stage == ChatAttachmentTransferStage.Waiting }

internal fun composerFilePreviewPresentation(
    transfer: ChatAttachmentTransfer,
): ComposerFilePreviewPresentation {
    val filename = normalizedChatAttachmentFilename(transfer.filename)
    // The percent is kept only in Uploading, so Processing never shows a number.
    val progress = transfer.progressPercent?.takeIf {
        transfer.stage == ChatAttachmentTransferStage.Uploading
    }?.coerceIn(0, 100)
    val statusLabel = when (transfer.stage) {
        ChatAttachmentTransferStage.Waiting -> "Ожидает"
        ChatAttachmentTransferStage.Uploading -> progress?.let { "Загрузка $it%" }
            ?: "Загружается"
        ChatAttachmentTransferStage.Processing -> {
            if (transfer.retryAvailable) "Обрабатывается · Проверить" else "Обрабатывается"
        }
        ChatAttachmentTransferStage.Ready -> "Готов"
        ChatAttachmentTransferStage.Error -> "Ошибка"
    }
    return ComposerFilePreviewPresentation(
        displayFilename = compactComposerAttachmentFilename(filename),
        fullFilename = filename,
        typeLabel = if (transfer.isImage) "ФОТО" else composerAttachmentTypeLabel(filename),
        uploading = transfer.stage in setOf(
            ChatAttachmentTransferStage.Uploading,
            ChatAttachmentTransferStage.Processing,
        ),
        uploadProgressPercent = progress,
        imageUpload = transfer.isImage,
        stage = transfer.stage,
        statusLabel = statusLabel,
        errorMessage = transfer.errorMessage,
        retryAvailable = transfer.retryAvailable,
    )
}

/**
 * Trims, lowercases and turns hyphens into underscores first, so " In-Progress" becomes
 * in_progress and maps to Processing. Null or unlisted statuses give null.
 */
internal fun attachmentServerTransferStage(status: String?): ChatAttachmentTransferStage? =
    when (status?.trim()?.lowercase()?.replace('-', '_')) {
        "uploaded", "queued", "received", "indexing", "processing", "parsing",
        "extracting", "running", "in_progress", "pending" ->
            ChatAttachmentTransferStage.Processing
        "indexed", "ready", "complete", "completed", "available", "processed",
        "succeeded", "success" ->
            ChatAttachmentTransferStage.Ready
        "failed", "error", "expired", "rejected", "deleted", "missing", "not_found" ->
            ChatAttachmentTransferStage.Error
        else -> null
    }

/**
 * Waiting, Uploading, Processing and Error all show a label.
 */
internal fun shouldShowComposerAttachmentStatus(stage: ChatAttachmentTransferStage): Boolean =
    stage != ChatAttachmentTransferStage.Ready

private const val COMPOSER_ATTACHMENT_FILENAME_CODE_POINTS = 20
private const val MAX_COMPOSER_ATTACHMENT_EXTENSION_CHARS = 7
private const val MAX_CHAT_ATTACHMENT_NAME_CODE_POINTS = 255

/**
 * Bidirectional control characters, which normalizedChatAttachmentFilename replaces with spaces
 * along with ISO control characters.
 */
private val UNSAFE_FILENAME_DIRECTIONAL_CONTROLS = setOf('\u200E', '\u200F', '\u202A', '\u202B', '\u202C', '\u202D', '\u202E', '\u2066', '\u2067', '\u2068', '\u2069')

/**
 * Example with the limit of 20: "quarterly_financial_report_final.pdf" keeps ".pdf" (4), giving a
 * budget of 20 - 4 - 1 = 15. The result is "quarterly_finan…pdf" with its dot, exactly 20 code
 * points. An extension longer than 7 chars or holding non-alphanumerics is not kept.
 */
internal fun compactComposerAttachmentFilename(
    filename: String,
    maximumCodePoints: Int = COMPOSER_ATTACHMENT_FILENAME_CODE_POINTS,
): String {
    val normalized = normalizedChatAttachmentFilename(filename)
    if (normalized.codePointCount(0, normalized.length) <= maximumCodePoints) return normalized
    val extension = normalized.substringAfterLast('.', "")
        .takeIf {
            it.isNotEmpty() &&
                it.length <= MAX_COMPOSER_ATTACHMENT_EXTENSION_CHARS &&
                it.all(Char::isLetterOrDigit)
        }
        ?.let { ".$it" }
        .orEmpty()
    val budget = maximumCodePoints - extension.codePointCount(0, extension.length) - 1
    // The floor of 1 keeps one code point even for tiny limits. The offset stays in range because
    // the name is already longer than the limit.
    val prefixEnd = normalized.offsetByCodePoints(0, budget.coerceAtLeast(1))
    val prefix = normalized.substring(0, prefixEnd).trimEnd()
    return "$prefix…$extension"
}

/**
 * Blanks control and directional characters, trims, and collapses whitespace runs to one space. It
 * then cuts to 255 code points, which keeps surrogate pairs whole. Null or blank input yields the
 * default name.
 */
internal fun normalizedChatAttachmentFilename(filename: String?): String = filename
    ?.repairLikelyUtf8Mojibake()
    ?.map { char -> if (char.isISOControl() || char in UNSAFE_FILENAME_DIRECTIONAL_CONTROLS) ' ' else char }
    ?.joinToString("")
    ?.trim()
    ?.replace(Regex("\\s+"), " ")
    ?.ifBlank { null }
    ?.let { safeName ->
        if (safeName.codePointCount(0, safeName.length) <= MAX_CHAT_ATTACHMENT_NAME_CODE_POINTS) {
            safeName
        } else {
            val endIndex = safeName.offsetByCodePoints(0, MAX_CHAT_ATTACHMENT_NAME_CODE_POINTS)
            safeName.substring(0, endIndex).trimEnd()
        }
    }
    ?: "Вложение"

internal fun shouldShowComposerImagePreviews(uploading: Boolean, uploadingImage: Boolean): Boolean =
    !uploading || uploadingImage

/**
 * Only the text after the last dot counts. A name without a dot, or with an unlisted extension,
 * gets the generic label.
 */
internal fun composerAttachmentTypeLabel(filename: String): String =
    when (filename.substringAfterLast('.', "").lowercase()) {
        "pdf" -> "PDF"
        "doc", "docx" -> "DOC"
        "xls", "xlsx" -> "XLS"
        "ppt", "pptx" -> "PPT"
        "txt" -> "TXT"
        "csv" -> "CSV"
        else -> "ФАЙЛ"
    }
