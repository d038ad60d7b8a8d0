/*
 * Passes its arguments straight to loadMediaVideoPoster, throwing NullPointerException when the
 * context is null.
 */
package com.fentatro.app.ui.media

import android.content.Context

internal suspend fun loadMediaVideoPosterSecond(context: Context?, url: String, sourceAlreadyPrepared: Boolean): MediaVideoPosterData? =
    loadMediaVideoPoster(context!!, url, sourceAlreadyPrepared)
