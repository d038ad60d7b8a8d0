/*
 * Holds a poster bitmap with an optional duration in milliseconds, possibly null.
 */
package com.fentatro.app.ui.media

import android.graphics.Bitmap

internal data class MediaVideoPosterData(
    val bitmap: Bitmap,
    val durationMillis: Long?
)
