/*
 * Pure helpers for the media viewer: a capped parallax shift while paging, and whether controls
 * may auto-hide after the timeout.
 */
package com.fentatro.app.ui.media

internal fun mediaViewerParallaxTranslation(
    pageOffset: Float,
    viewportWidthPx: Float,
    zoomScale: Float,
    reduceAnimations: Boolean
): Float {
    // Parallax is skipped when animations are reduced, any input is non-finite, width is not
    // positive, or zoom exceeds 1.01.
    if (reduceAnimations || !pageOffset.isFinite() || !viewportWidthPx.isFinite() ||
        viewportWidthPx <= 0f || zoomScale > 1.01f
    ) return 0f
    // Capped at 3.2% of width, moving opposite the offset: offset 0.5 at 1000 px gives -16 px.
    val maxTranslation = viewportWidthPx * 0.032f
    return (-pageOffset.coerceIn(-1f, 1f) * maxTranslation).coerceIn(-maxTranslation, maxTranslation)
}

internal fun shouldAutoHideMediaViewerControls(
    controlsVisible: Boolean,
    contentReady: Boolean,
    interactionLocked: Boolean
): Boolean {
    return controlsVisible && contentReady && !interactionLocked
}

internal const val MEDIA_VIEWER_CONTROLS_TIMEOUT_MILLIS = 2_800L
