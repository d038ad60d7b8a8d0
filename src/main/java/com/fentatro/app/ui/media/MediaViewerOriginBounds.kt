/*
 * Float rectangle as left, top, width and height for the media viewer's origin bounds.
 */
package com.fentatro.app.ui.media

internal data class MediaViewerOriginBounds(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
