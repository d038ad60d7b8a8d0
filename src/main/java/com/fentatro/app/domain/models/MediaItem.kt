/*
 * Immutable record of one image or video: only url, kind, createdAt and caption are required, and
 * every other field defaults to null, false or Generated.
 */
package com.fentatro.app.domain.models

data class MediaItem(
    val url: String,
    val kind: MediaKind,
    val createdAt: String?,
    val caption: String?,
    val previewUrl: String? = null,
    val id: String? = null,
    val model: String? = null,
    val style: String? = null,
    val durationMillis: Long? = null,
    val sizeBytes: Long? = null,
    val source: MediaSource = MediaSource.Generated,
    val serverSourceType: String? = null,
    val serverOwned: Boolean = false,
    val sessionId: String? = null,
    val messageId: String? = null,
)
