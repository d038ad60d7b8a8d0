/*
 * Pairs a prepared image's local URI with the image's MIME type.
 */
package com.fentatro.app.ui.chat

internal data class PreparedChatImage(
    val localUri: String,
    val mimeType: String,
)
