/*
 * Claims one pending attachment snapshot per account hash through the view model's store and
 * returns them in the set's iteration order.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatAttachmentAccountSnapshot

private suspend fun claimAccountSnapshots(
    accountHashes: Set<String>,
    viewModel: ChatViewModel,
): List<PendingChatAttachmentAccountSnapshot> = accountHashes.map { accountHash ->
    viewModel.pendingChatAttachmentStore.claimForAccount(accountHash)
}
