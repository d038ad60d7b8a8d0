/*
 * Immutable chip model for one attachment. When a caller omits stage and statusLabel, both are
 * derived from uploading.
 */
package com.fentatro.app.ui.chat

internal data class ComposerFilePreviewPresentation(
    /** Полное нормализованное имя для contentDescription/accessibility. */
    val fullFilename: String,
    /** Компактно для чипа: сокращённое имя файла с расширением. */
    val displayFilename: String,
    val typeLabel: String,
    val uploading: Boolean,
    val uploadProgressPercent: Int?,
    val imageUpload: Boolean,
    val stage: ChatAttachmentTransferStage = when {
        /**
         * Defaults cover only Uploading and Ready, so Waiting, Processing and Error must be passed
         * explicitly.
         */
        uploading -> ChatAttachmentTransferStage.Uploading
        else -> ChatAttachmentTransferStage.Ready
    },
    val statusLabel: String = when {
        uploading -> "Загружается"
        else -> "Готов"
    },
    val errorMessage: String? = null,
    val retryAvailable: Boolean = false,
)
