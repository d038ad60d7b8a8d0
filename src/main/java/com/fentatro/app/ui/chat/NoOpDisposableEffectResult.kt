/*
 * Supplies a disposable effect result whose dispose does nothing.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

private object NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
