package com.fentatro.app.ui.chat

import com.fentatro.app.data.memory.PrivateMemoryUploadTicket

/**
 * Records the combined file in createdLocalUris, as attachImageTextPair does for single images.
 */
private fun ChatViewModel.combinedChatImage(
    previews: List<ChatImagePreview>,
    privateUploadTicket: PrivateMemoryUploadTicket,
    createdLocalUris: MutableSet<String>,
): PreparedChatImage =
    combineChatImages(
        appContext = context,
        images = previews,
        directory = privateUploadTicket.outputDirectory,
    ).also { combinedImage ->
        createdLocalUris += combinedImage.localUri
    }
