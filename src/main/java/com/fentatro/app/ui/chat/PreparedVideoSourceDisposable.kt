/*
 * Releases the prepared video source when the Compose effect is disposed; getAndSet empties the
 * shared reference, so a repeated dispose passes null instead.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicReference

internal class PreparedVideoSourceDisposable(
    private val preparedVideoSourceOwner: AtomicReference<PreparedVideoPlaybackSource?>
) : DisposableEffectResult {
    override fun dispose() {
        releasePreparedVideoSource(preparedVideoSourceOwner.getAndSet(null))
    }
}
