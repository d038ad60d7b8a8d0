/*
 * Toggles one message's sources, keeping at most one expanded message id in shared Compose state.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.MutableState
import com.fentatro.app.domain.models.ChatMessage

private class SourcesToggleAction(
    private val message: ChatMessage,
    private val expandedSourcesMessageId: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        // The next value depends on the current id and the requested state.
        expandedSourcesMessageId.value = updatedExpandedSourcesMessageId(
            expandedSourcesMessageId.value,
            message.id,
            expanded
        )
    }
}
