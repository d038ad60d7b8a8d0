/*
 * Hides a message's news preview by adding its id to shared state.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.MutableState

private class HideNewsPreviewAction(
    private val hiddenNewsPreviewMessageIds: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(messageId: String) {
        // Assigns a new set; an already hidden id adds nothing.
        hiddenNewsPreviewMessageIds.value = hiddenNewsPreviewMessageIds.value + messageId
    }
}
