package com.fentatro.app.ui.media

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

// Transition constants of the media viewer and the helpers that turn a source rectangle into
// viewer origin bounds and compute the viewer transform for a given progress.
private val MediaViewerTransitionShape = RoundedCornerShape(19.dp)

internal const val VIDEO_STREAM_PREPARE_TIMEOUT_MILLIS = 60_000L

/** The viewer shows an image at 1x at least and lets it zoom to 5x. */
internal const val MediaViewerMinZoom = 1f
internal const val MediaViewerMaxZoom = 5f

/**
 * A horizontal drag swipes to the next page after a fifth of the viewport, but never less than
 * minimumPx.
 */
internal fun mixedMediaSwipeThresholdPx(viewportWidthPx: Int, minimumPx: Float): Float =
    maxOf(viewportWidthPx * 0.2f, minimumPx)

// Returns null for non-finite or degenerate (1px or smaller) rectangles.
internal fun Rect.toMediaViewerOriginBounds(): MediaViewerOriginBounds? {
    val calculated = takeIf {
        left.isFinite() && top.isFinite() && width.isFinite() && height.isFinite() &&
            width > 1f && height > 1f
    }
    return calculated?.let {
        MediaViewerOriginBounds(
            left = it.left,
            top = it.top,
            width = it.width,
            height = it.height
        )
    }
}

// Interpolates from the origin bounds (progress 0) to the full viewport (progress 1).
internal fun mediaViewerTransform(
    origin: MediaViewerOriginBounds?,
    viewportWidth: Float,
    viewportHeight: Float,
    progress: Float
): MediaViewerTransform {
    // Non-finite progress counts as fully open (1); anything else is clamped to 0..1.
    val p = progress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f
    if (
        origin == null ||
        viewportWidth <= 1f ||
        viewportHeight <= 1f ||
        !viewportWidth.isFinite() ||
        !viewportHeight.isFinite()
    ) {
        // With no origin or an unusable viewport, content stays untransformed at every progress.
        return MediaViewerTransform(
            scaleX = 1f,
            scaleY = 1f,
            translationX = 0f,
            translationY = 0f
        )
    }
    // Clamped to 0.02..1 so a tiny origin never shrinks content to nothing and an oversized one
    // never starts above full size; e.g. 100px wide in a 1000px viewport starts at 0.1, reaching
    // 0.55 at progress 0.5.
    val startScaleX = (origin.width / viewportWidth).coerceIn(0.02f, 1f)
    val startScaleY = (origin.height / viewportHeight).coerceIn(0.02f, 1f)
    return MediaViewerTransform(
        scaleX = startScaleX + (1f - startScaleX) * p,
        scaleY = startScaleY + (1f - startScaleY) * p,
        translationX = origin.left * (1f - p),
        translationY = origin.top * (1f - p)
    )
}
