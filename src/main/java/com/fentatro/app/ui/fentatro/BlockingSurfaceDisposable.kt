/*
 * When the Compose effect is disposed, reports the blocking surface as no longer visible.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.DisposableEffectResult

class BlockingSurfaceDisposable(
    private val onBlockingSurfaceVisibilityChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onBlockingSurfaceVisibilityChanged(false)
    }
}
