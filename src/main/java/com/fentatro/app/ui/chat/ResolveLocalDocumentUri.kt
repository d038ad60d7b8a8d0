/*
 * Decides which local URI a chat document is read from. It reuses an existing durable copy where
 * it can, and otherwise writes the bytes to cache, recording any newly written URI in
 * createdLocalDocumentUri.
 */
package com.fentatro.app.ui.chat

import android.net.Uri
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import com.fentatro.app.data.memory.PrivateMemoryUploadTicket
import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun resolveLocalDocumentUri(
    queuedRecoveryUri: String?,
    uri: Uri,
    queuedDraft: PendingLocalChatDocumentDraft?,
    model: ChatViewModel,
    privateModeAtAttach: Boolean,
    privateUploadTicket: Ref.ObjectRef<PrivateMemoryUploadTicket?>,
    filename: String,
    bytes: ByteArray,
    createdLocalDocumentUri: Ref.ObjectRef<String?>
): String {
    // The fallback order is: durable queued recovery URI, incoming URI, the draft's local URI, its
    // staged URI, rewriting the bytes at the staged URI, then a new cache file. Private mode skips
    // every step except the last, and only the last two steps set createdLocalDocumentUri.
    val localDocumentUri = queuedRecoveryUri
        ?.takeIf { !privateModeAtAttach && isDurableChatDocumentSource(model.context, it) }
        ?: uri.toString().takeIf { !privateModeAtAttach && isDurableCachedChatDocument(model.context, it) }
        ?: queuedDraft?.localUri?.takeIf { !privateModeAtAttach && isDurableCachedChatDocument(model.context, it) }
        ?: queuedDraft?.stagedLocalUri?.takeIf { !privateModeAtAttach && isDurableCachedChatDocument(model.context, it) }
        ?: queuedDraft?.stagedLocalUri
            ?.takeIf { !privateModeAtAttach }
            ?.let { stagedUri ->
                cacheChatDocumentBytesAtUri(model.context, stagedUri, bytes)
            }
        ?.also { createdLocalDocumentUri.element = it }
        ?: cacheChatDocumentBytes(
            model.context,
            if (privateModeAtAttach) {
                // In private mode the ticket must already be set, or checkNotNull throws
                // IllegalStateException.
                checkNotNull(privateUploadTicket.element).outputDirectory
            } else {
                File(model.context.filesDir, "chat_images/document_drafts")
            },
            filename,
            bytes
        ).also { createdLocalDocumentUri.element = it }
    return localDocumentUri
}
