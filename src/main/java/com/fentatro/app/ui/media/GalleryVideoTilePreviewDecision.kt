/*
 * Holds an optional poster URL plus frame-loading and clickability flags for a tile.
 */
package com.fentatro.app.ui.media

internal data class GalleryVideoTilePreviewDecision(
    val posterUrl: String?,
    val loadActualFrame: Boolean,
    val tileClickable: Boolean,
)
