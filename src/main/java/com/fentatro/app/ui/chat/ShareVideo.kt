/*
 * Shares a video link through the system chooser on the main thread, then clears the sharing flag.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareVideo(context: Context, url: String, sharing: MutableState<Boolean>) {
    shareRemoteVideo(context, url)
    // The Result from sendShareText is discarded, so the flag clears even when the chooser failed
    // to start.
    sharing.value = false
}

/** Shares the video's link through the system chooser. */
internal suspend fun shareRemoteVideo(context: Context, url: String) {
    withContext(Dispatchers.Main) { sendShareText(context, url) }
}
