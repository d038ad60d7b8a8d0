/*
 * Returns the active recovery checkpoints held by the view model's pending recovery store.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint

private suspend fun restoreDurableRecoveryCheckpoints(
    viewModel: ChatViewModel,
): List<PendingChatRecoveryCheckpoint> = viewModel.pendingChatRecoveryStore.active()
