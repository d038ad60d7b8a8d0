/*
 * Checks an image's size, resolves its display name and image MIME type, and prepares a copy in
 * the ticket's output directory. It then records the copy's URI in the caller's set.
 */
package com.fentatro.app.ui.chat

import android.net.Uri
import com.fentatro.app.data.memory.PrivateMemoryUploadTicket
import com.fentatro.app.util.FileSizeLimitExceededException

internal fun ChatViewModel.attachImageTextPair(
    uri: Uri,
    fallbackFilename: String,
    privateUploadTicket: PrivateMemoryUploadTicket,
    createdLocalUris: MutableSet<String>,
): Pair<String, PreparedChatImage> {
    // An unknown (null) size skips the check. Only sizes strictly above the limit throw, so
    // exactly 26214400 bytes passes.
    fileSize(uri)?.let { sizeBytes ->
        if (sizeBytes > 26214400L) {
            throw FileSizeLimitExceededException()
        }
    }
    val displayName = fileName(uri) ?: fallbackFilename
    // A missing or non-image type such as application/octet-stream falls back to image/jpeg.
    val mediaType = context.contentResolver.getType(uri)
        ?.takeIf { it.startsWith("image/") }
        ?: "image/jpeg"
    val preparedImage = prepareChatImage(
        context = context,
        uri = uri,
        fallbackMimeType = mediaType,
        outputDirectory = privateUploadTicket.outputDirectory,
    )
    // This mutates the caller's set.
    createdLocalUris += preparedImage.localUri
    return displayName to preparedImage
}
