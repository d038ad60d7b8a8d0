/*
 * Recovers every checkpoint at the same time and returns one result per checkpoint.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun SessionListViewModel.recoverAllPendingResponses(
    checkpoints: List<PendingChatRecoveryCheckpoint>,
    expectedSession: AuthSessionSnapshot
): List<Boolean> = coroutineScope {
    // Starts one async task per checkpoint. awaitAll returns results in input order, and if any
    // task fails, coroutineScope cancels the others. An empty list gives an empty result.
    checkpoints.map { checkpoint ->
        async { recoverPendingResponse(checkpoint, expectedSession) }
    }.awaitAll()
}
