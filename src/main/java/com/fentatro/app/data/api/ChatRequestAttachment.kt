/*
 * Holds one attachment reference sent with a chat request; url is optional.
 */
package com.fentatro.app.data.api

data class ChatRequestAttachment(
    val type: String,
    val memoryFileId: String,
    val name: String,
    val url: String? = null
)
