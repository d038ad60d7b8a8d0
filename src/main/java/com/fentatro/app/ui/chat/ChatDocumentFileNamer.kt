package com.fentatro.app.ui.chat

import android.net.Uri
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft

/**
 * Resolves the filename the chat document upload should display to the user, in this order:
 *
 *  1. queued-draft recovery (use the persisted filename)
 *  2. durable per-attachment cache (use the picker-time [defaultName])
 *  3. live [ChatViewModel.fileName] from the resolver, with [defaultName] fallback
 */
internal class ChatDocumentFileNamer(
    private val queuedRecoveryUri: String?,
    private val queuedDraft: PendingLocalChatDocumentDraft?,
    private val model: ChatViewModel,
    private val uri: Uri,
    private val defaultName: String,
) {
    fun name(): String = when {
        // Recovery wins even when the URI is also durably cached.
        queuedRecoveryUri != null -> checkNotNull(queuedDraft).filename
        // Cached documents skip the resolver lookup and keep the name chosen at pick time.
        isDurableCachedChatDocument(model.context, uri.toString()) -> defaultName
        else -> model.fileName(uri) ?: defaultName
    }
}
