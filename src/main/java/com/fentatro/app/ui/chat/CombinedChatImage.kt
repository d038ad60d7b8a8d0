/*
 * Merges several image previews into one prepared image in the upload ticket's output directory.
 * It then adds that image's local URI to the caller's set of created files.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.memory.PrivateMemoryUploadTicket

internal fun ChatViewModel.combinedChatImage(
    previews: List<ChatImagePreview>,
    privateUploadTicket: PrivateMemoryUploadTicket,
    createdLocalUris: MutableSet<String>,
): PreparedChatImage =
    combineChatImages(
        context = context,
        previews = previews,
        outputDirectory = privateUploadTicket.outputDirectory,
    ).also { combinedImage ->
        createdLocalUris += combinedImage.localUri
    }
