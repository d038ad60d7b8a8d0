/*
 * Holds one image of a sent message; index and groupSize place it within that message.
 */
package com.fentatro.app.data.media

data class UploadedMediaRecord(
    val url: String,
    val caption: String?,
    val createdAt: Long,
    val sessionId: String?,
    val messageId: String,
    val index: Int,
    val groupSize: Int,
    val transportUrl: String?,
)
