/*
 * On effect disposal, unregisters the lifecycle observer, then pauses whichever VideoView the
 * state currently holds, doing nothing if it is null.
 */
package com.fentatro.app.ui.media

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class DisposeVideoObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val videoView: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        videoView.value?.pause()
    }
}
