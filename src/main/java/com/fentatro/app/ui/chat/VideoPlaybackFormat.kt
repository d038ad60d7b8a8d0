package com.fentatro.app.ui.chat

/**
 * Playback time as m:ss, or h:mm:ss from one hour on; negative values count as zero.
 */
fun formatVideoClock(millis: Int): String {
    val totalSeconds = millis.coerceAtLeast(0) / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%d:%02d".format(minutes, seconds)
    }
}

/**
 * While scrubbing, a preview seek goes out at most every 80 ms and only when the position moved
 * by at least 100 ms since the last one sent.
 */
fun shouldDispatchVideoPreviewSeek(nowMillis: Long, lastSeekAtMillis: Long, seekMillis: Int, lastSeekMillis: Int): Boolean =
    nowMillis - lastSeekAtMillis >= 80L && kotlin.math.abs(seekMillis - lastSeekMillis) >= 100

/**
 * "Видео · 1:05", with "· 1920×1080" when both sides are known.
 */
fun buildVideoMetadataLabel(durationMillis: Int, width: Int, height: Int): String = buildString {
    append("Видео · ").append(formatVideoClock(durationMillis))
    if (width > 0 && height > 0) append(" · ").append(width).append('×').append(height)
}

/**
 * A pending seek wins over the player's position, so the slider does not jump back before the
 * seek lands.
 */
fun stableVideoPosition(currentMillis: Int, pendingSeekMillis: Int?): Int = pendingSeekMillis ?: currentMillis
