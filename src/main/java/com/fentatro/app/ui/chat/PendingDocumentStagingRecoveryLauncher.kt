/*
 * Starts one recovery coroutine per transfer, each keyed by transfer id and its staging URI. The
 * coroutines wait in parallel but pass the same mutex, so their state changes run one at a time.
 * Launching returns at once without waiting for them.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal fun CoroutineScope.launchPendingDocumentStagingRecovery(
    transferUris: Map<String, String>,
    model: ChatViewModel,
    expectedSession: AuthSessionSnapshot,
    expectedGeneration: Long,
    recoveryMutex: Mutex,
    accountHashes: Set<String>,
    resumePendingWork: Boolean,
) {
    // An empty map launches nothing. Each child coroutine runs in the receiver scope, so
    // cancelling that scope stops every pending recovery.
    transferUris.forEach { (transferId, stagingUri) ->
        launch {
            recoverPendingDocumentStaging(
                stagingUri = stagingUri,
                model = model,
                expectedSession = expectedSession,
                expectedGeneration = expectedGeneration,
                recoveryMutex = recoveryMutex,
                transferId = transferId,
                accountHashes = accountHashes,
                resumePendingWork = resumePendingWork,
            )
        }
    }
}
