package com.fentatro.app.ui.chat

import android.net.Uri
import com.fentatro.app.util.FileSizeLimitExceededException
import com.fentatro.app.util.readBytesBounded

/**
 * Reads the document bytes for a [uri], enforcing the 25 MiB upload cap, preferring the cached
 * copy keyed by the queued-draft recovery URI (or the [uri] itself), and switching the media type
 * to the validated document type when requested.
 *
 * Throws [FileSizeLimitExceededException] when the provider reports a size above the cap and
 * [IllegalStateException] when the input stream cannot be opened.
 */
internal class ChatDocumentLoader(
    private val model: ChatViewModel,
    private val uri: Uri,
    private val queuedRecoveryUri: String?,
    private val validateDocument: Boolean,
    private val filename: String,
    private val defaultMediaType: String,
) {
    fun load(): Pair<ByteArray, String> {
        // 26_214_400 = 25 × 1024 × 1024. A null size skips this check and the file is still read
        // through readBytesBounded.
        model.fileSize(uri)?.let { size ->
            if (size > 26_214_400L) throw FileSizeLimitExceededException()
        }
        // A resolver failure leaves the provider type null instead of aborting the load.
        val mediaType = runCatching { model.context.contentResolver.getType(uri) }.getOrNull()
        // A recovered draft is looked up under its persisted URI, not the fresh uri.
        val cacheKey = queuedRecoveryUri ?: uri.toString()
        // The input stream is opened only when no cached copy exists.
        val bytes = readCachedChatDocument(model.context, cacheKey)
            ?: model.context.contentResolver.openInputStream(uri)?.use(::readBytesBounded)
            ?: error("Не удалось прочитать файл")
        // The provider type is used only when validating.
        return bytes to if (validateDocument) {
            validatedDocumentMediaType(
                filename = filename,
                reportedMimeType = mediaType,
                bytes = bytes,
            )
        } else {
            defaultMediaType
        }
    }
}
