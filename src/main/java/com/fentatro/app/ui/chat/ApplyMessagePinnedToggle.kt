/*
 * Toggles a message's pinned flag, saving the updated copy locally in private mode or through the
 * repository otherwise, then posts feedback text.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

internal suspend fun ChatViewModel.applyMessagePinnedToggle(message: ChatMessage) {
    val nextPinned = !message.pinned
    if (_state.value.privateModeEnabled) {
        saveMessageLocally(message.copy(pinned = nextPinned))
    } else {
        repository.setMessagePinned(messageId = message.id, pinned = nextPinned)
    }
    // The feedback text is chosen from the old flag, not the new one.
    _state.value = _state.value.copy(
        feedback = if (message.pinned) "Сообщение откреплено" else "Сообщение закреплено",
    )
}
