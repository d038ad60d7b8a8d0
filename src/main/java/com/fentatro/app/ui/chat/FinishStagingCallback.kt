/*
 * A callback that drops the preparation's transfer id from a shared concurrent set of unfinished
 * transfers. Removing an absent id does nothing.
 */
package com.fentatro.app.ui.chat

import java.util.concurrent.ConcurrentHashMap

private class FinishStagingCallback(
    private val unfinishedTransferIds: ConcurrentHashMap.KeySetView<String, Boolean>
) : (PendingDocumentQueuePreparation) -> Unit {
    override fun invoke(preparation: PendingDocumentQueuePreparation) {
        unfinishedTransferIds.remove(preparation.transferId)
    }
}
