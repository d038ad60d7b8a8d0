/*
 * Carries one page of media items with a source count and fingerprint.
 */
package com.fentatro.app.data.media

import com.fentatro.app.domain.models.MediaItem

data class MediaPage(
    val items: List<MediaItem>,
    val sourceCount: Int,
    val sourceFingerprint: Int
)
