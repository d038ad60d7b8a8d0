/*
 * Kinds of attachment request kept for retry: picked images, one document with a fallback name and
 * media type, or an attachment for remote processing.
 */
package com.fentatro.app.ui.chat

import android.net.Uri

internal sealed interface RetryableAttachmentRequest {
    data class Images(
        val uris: List<Uri>,
    ) : RetryableAttachmentRequest

    data class Document(
        val uri: Uri,
        val defaultName: String,
        val defaultMediaType: String,
        val validateDocument: Boolean,
    ) : RetryableAttachmentRequest

    data class RemoteProcessing(
        val attachment: ChatAttachment,
    ) : RetryableAttachmentRequest
}
