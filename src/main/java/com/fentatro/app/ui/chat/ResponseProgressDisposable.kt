/*
 * Runs when the owning DisposableEffect leaves composition. It clears the resumed flag, tells the
 * view model to hide response progress, and then detaches the lifecycle observer. After that, no
 * lifecycle event from this owner reaches the observer.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ResponseProgressDisposable(
    private val viewModel: ChatViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val responseProgressLifecycleResumed: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        responseProgressLifecycleResumed.value = false
        viewModel.setResponseProgressVisible(false)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
