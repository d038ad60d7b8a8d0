package com.fentatro.app.ui.calendar

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the lifecycle observer when the effect leaves the composition
class CalendarScreenObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    public override fun dispose() {
      // Without this the observer stays registered after the screen leaves the composition.
      lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
