/*
 * Holds a nullable duration and three overlay visibility flags for a video tile.
 */
package com.fentatro.app.ui.media

internal data class GalleryVideoTileOverlayDecision(
    val durationMillis: Long?,
    val showCenteredPlayIcon: Boolean,
    val showVideoLabel: Boolean,
    val showStatusOverlay: Boolean,
)
