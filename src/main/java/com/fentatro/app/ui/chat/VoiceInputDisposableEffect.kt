/*
 * Tears down voice input when its Compose DisposableEffect leaves composition: it unregisters the
 * lifecycle observer, clears the pending start-cue and manual-stop flags, marks the run inactive
 * and reports an idle voice state. Only then does it close the recognition engine and the cue
 * player.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VoiceInputDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val startCueGeneration: MutableLongState,
    private val startCuePending: MutableState<Boolean>,
    private val manualStopPending: MutableState<Boolean>,
    private val runActiveState: MutableState<Boolean>,
    private val latestUpdateVoiceState: State<(Boolean, Float) -> Unit>,
    private val recognitionEngine: AndroidVoiceRecognitionEngine,
    private val cuePlayer: VoiceRecognitionCuePlayer,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        // Incremented rather than reset, so the new value differs from every generation value read
        // before disposal.
        startCueGeneration.longValue++
        startCuePending.value = false
        manualStopPending.value = false
        runActiveState.value = false
        // Calls whichever callback the State holds now, not one captured at construction, passing
        // false and a zero level.
        latestUpdateVoiceState.value(false, 0f)
        recognitionEngine.close()
        cuePlayer.close()
    }
}
