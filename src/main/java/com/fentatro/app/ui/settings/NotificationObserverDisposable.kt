/*
 * Removes the held lifecycle observer from its owner's lifecycle when the enclosing Compose
 * disposable effect is disposed, so the observer stops getting events.
 */
package com.fentatro.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class NotificationObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,

    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
