/*
 * Tells whether a recovery checkpoint is still among the store's active entries.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint

private fun SessionListViewModel.checkpointStillPresent(
    checkpoint: PendingChatRecoveryCheckpoint
): Boolean = pendingChatRecoveryStore.active().any {
    // Both the assistant message id and the account hash must match, so an empty store gives
    // false.
    it.assistantMessageId == checkpoint.assistantMessageId &&
        it.accountHash == checkpoint.accountHash
}
