/*
 * On disposal, calls with false whichever callback the state holds at that moment, not the one
 * present at creation.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class VoiceListeningDisposable(
    private val currentVoiceListeningCallbackState: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        currentVoiceListeningCallbackState.value.invoke(false)
    }
}
