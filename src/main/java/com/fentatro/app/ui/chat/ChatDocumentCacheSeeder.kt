package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.FileItem

/**
 * Seeds the chat-document open cache with the bytes the user just uploaded.
 */
internal class ChatDocumentCacheSeeder(
    private val model: ChatViewModel,
    private val uploaded: FileItem,
    private val filename: String,
    private val bytes: ByteArray,
) {
    fun seed() {
        // Keyed by the uploaded item's id, not the local URI, so later opens find these bytes by
        // that id.
        seedChatDocumentOpenCache(
            context = model.context,
            fileId = uploaded.id,
            filename = filename,
            bytes = bytes,
        )
    }
}
