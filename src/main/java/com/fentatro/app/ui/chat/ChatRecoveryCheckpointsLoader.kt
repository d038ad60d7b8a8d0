/*
 * Returns the active pending chat recovery checkpoints from the view model's store.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint

internal class ChatRecoveryCheckpointsLoader(
    private val viewModel: ChatViewModel,
) {
    suspend fun load(): List<PendingChatRecoveryCheckpoint> = viewModel.pendingChatRecoveryStore.active()
}
