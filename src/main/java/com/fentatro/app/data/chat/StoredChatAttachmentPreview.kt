package com.fentatro.app.data.chat

/**
 * One image of a stored attachment: the name shown for it and the local URI it is read from.
 */
data class StoredChatAttachmentPreview(
    val filename: String,
    val localUri: String,
)
