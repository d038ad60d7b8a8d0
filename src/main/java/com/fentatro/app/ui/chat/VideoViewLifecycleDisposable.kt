/*
 * Undoes a video screen's lifecycle hookup on dispose: it unregisters the observer from the
 * owner's lifecycle, then pauses the current VideoView if one exists.
 */
package com.fentatro.app.ui.chat

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VideoViewLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val videoView: MutableState<VideoView?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        videoView.value?.pause()
    }
}
