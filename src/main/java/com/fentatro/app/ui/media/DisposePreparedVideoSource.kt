/*
 * On effect disposal, takes the prepared video source out of the shared reference and deletes its
 * temporary file; getAndSet(null) makes a repeated dispose find nothing.
 */
package com.fentatro.app.ui.media

import androidx.compose.runtime.DisposableEffectResult
import com.fentatro.app.ui.chat.PreparedVideoPlaybackSource
import java.util.concurrent.atomic.AtomicReference

private class DisposePreparedVideoSource(
    private val preparedVideoSourceOwner: AtomicReference<PreparedVideoPlaybackSource?>,
) : DisposableEffectResult {
    override fun dispose() {
        preparedVideoSourceOwner.getAndSet(null)?.temporaryFile?.delete()
    }
}
