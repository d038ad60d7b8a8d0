/*
 * Cleans up when a DisposableEffect leaves composition. It removes the lifecycle observer before
 * closing the voice conversation controller, so the observer gets no further events from this
 * owner once closing starts.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VoiceConversationDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val voiceConversation: VoiceConversationController
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        voiceConversation.close()
    }
}
