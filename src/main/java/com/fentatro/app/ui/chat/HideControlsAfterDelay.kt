/*
 * Waits, then hides the viewer controls, but only if the auto-hide check passes for visibility,
 * entry, touch exploration and a lock derived from scale, sharing and save state.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun hideControlsAfterDelay(
    controlsVisible: MutableState<Boolean>,
    entered: MutableState<Boolean>,
    sharing: MutableState<Boolean>,
    saveState: MutableState<ChatMediaSaveState>,
    touchExplorationEnabled: MutableState<Boolean>,
    scale: Float
) {
    if (
        shouldAutoHideGeneratedImageViewerControls(
            controlsVisible.value,
            entered.value,
            generatedImageViewerInteractionLocked(
                scale,
                sharing.value,
                saveState.value
            ),
            touchExplorationEnabled.value
        )
    ) {
        // Controls disappear after 2.8 seconds without interaction.
        delay(2800L)
        // If the calling coroutine is cancelled during the delay, this never runs and the controls
        // stay shown.
        controlsVisible.value = false
    }
}
