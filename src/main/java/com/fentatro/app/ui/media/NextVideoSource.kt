/*
 * Prepares a playback source for a video URI string using this context, passing a per-URI flag for
 * whether gallery playback should be materialized, plus fixed numeric limits.
 */
package com.fentatro.app.ui.media

import android.content.Context
import com.fentatro.app.ui.chat.PreparedVideoPlaybackSource
import com.fentatro.app.ui.chat.prepareVideoPlaybackSource

private class NextVideoSource(
    private val context: Context,
) : suspend (String) -> PreparedVideoPlaybackSource {
    override suspend fun invoke(uriString: String): PreparedVideoPlaybackSource =
        prepareVideoPlaybackSource(
            context,
            uriString,
            shouldMaterializeGalleryVideoPlayback(uriString),
            60_000L,
            512L * 1024L * 1024L,
        )
}
