/*
 * Returned from a DisposableEffect, it removes the given observer from lifecycleOwner's lifecycle
 * when the effect leaves composition or restarts.
 */
package com.fentatro.app.ui.more

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
