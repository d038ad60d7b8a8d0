/*
 * Per-axis scale and translation values describing a media viewer transform.
 */
package com.fentatro.app.ui.media

internal data class MediaViewerTransform(
    val scaleX: Float,
    val scaleY: Float,
    val translationX: Float,
    val translationY: Float
)
