/*
 * Reports whether the given epoch still matches the current poster session epoch; a null context
 * throws.
 */
package com.fentatro.app.ui.media

import android.content.Context

internal suspend fun isCurrentMediaVideoPosterSession(context: Context?, sessionEpoch: Long): Boolean {
    return currentMediaVideoPosterSessionEpoch(context!!) == sessionEpoch
}
