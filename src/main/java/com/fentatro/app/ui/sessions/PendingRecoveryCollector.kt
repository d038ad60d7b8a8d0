/*
 * Runs recoverPendingResponses for the given account hashes, passing them straight through.
 */
package com.fentatro.app.ui.sessions

internal suspend fun SessionListViewModel.pendingRecoveryCollector(
    accountHashes: Set<String>,
) {
    recoverPendingResponses(accountHashes = accountHashes)
}
