/*
 * Immutable data class holding two frame alphas plus a terminal-error flag, with value equality.
 */
package com.fentatro.app.ui.media

internal data class GalleryAsyncImageFramePresentation(
    val asyncFrameAlpha: Float,
    val retainedFrameAlpha: Float,
    val showTerminalError: Boolean
)
