/*
 * Removes the stored touch exploration listener from the accessibility manager when this effect
 * result is disposed.
 */
package com.fentatro.app.ui.chat

import android.view.accessibility.AccessibilityManager

import androidx.compose.runtime.DisposableEffectResult

private class TouchExplorationListenerDisposable(
    private val accessibilityManager: AccessibilityManager,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        accessibilityManager.removeTouchExplorationStateChangeListener(listener)
    }
}
