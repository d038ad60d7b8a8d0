package com.fentatro.app.ui.chat

/**
 * Scales a frame so its longer side fits [maxEdge], keeping the aspect ratio.
 * Frames already within the limit keep their size; invalid sizes fall back
 * to 640x360.
 */
internal fun remoteVideoPosterSize(width: Int, height: Int, maxEdge: Int): Pair<Int, Int> {
    if (width <= 0 || height <= 0 || maxEdge <= 0) return 640 to 360
    val longest = maxOf(width, height)
    if (longest <= maxEdge) return width to height
    // For example, 1920x1080 with maxEdge 480 gives a scale of 0.25, so 480x270.
    val scale = maxEdge.toFloat() / longest
    // Truncation can reach zero for very thin frames, so each side stays at least 1.
    return ((width * scale).toInt().coerceAtLeast(1)) to
        ((height * scale).toInt().coerceAtLeast(1))
}
