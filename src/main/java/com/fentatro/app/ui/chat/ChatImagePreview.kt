/*
 * Immutable pairing of an image's file name with its local URI string.
 */
package com.fentatro.app.ui.chat

data class ChatImagePreview(
    val filename: String,
    val localUri: String,
)
