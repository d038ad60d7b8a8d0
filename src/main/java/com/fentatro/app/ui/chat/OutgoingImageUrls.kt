/*
 * Turns each display URI of an image attachment into a private data URL.
 */
package com.fentatro.app.ui.chat

internal fun outgoingImageUrls(imageAttachment: ChatAttachment): List<String> {
    val uris = imageAttachmentDisplayUris(imageAttachment)
    return uris.map(::privateChatImageDataUrlFromLocal)
}
