package com.fentatro.app.data.chat

/**
 * savedAtMillis has no default, so every draft must be given it explicitly; queueOrder defaults to
 * 0.
 */
data class PendingLocalChatDocumentDraft(
    val accountHash: String,
    val route: PendingChatAttachmentRoute,
    val filename: String,
    val localUri: String,
    /**
     * Optional staged local copy of the document; null when none was made.
     */
    val stagedLocalUri: String? = null,
    val mimeType: String,
    val extractedText: String? = null,
    val userStopped: Boolean = false,
    val queueOrder: Long = 0,
    val savedAtMillis: Long
)
