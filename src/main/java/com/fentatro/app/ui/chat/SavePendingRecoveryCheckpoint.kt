/*
 * Saves a recovery checkpoint to the view model's pending recovery store and returns the store's
 * success flag.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint

private suspend fun savePendingRecoveryCheckpoint(
    viewModel: ChatViewModel,
    checkpoint: PendingChatRecoveryCheckpoint,
): Boolean = viewModel.pendingChatRecoveryStore.save(checkpoint)
