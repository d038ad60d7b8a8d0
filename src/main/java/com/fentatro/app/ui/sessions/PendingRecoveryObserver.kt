/*
 * Reruns pending-response recovery on each signal; collectLatest cancels an unfinished run when a
 * newer signal arrives.
 */
package com.fentatro.app.ui.sessions

import kotlinx.coroutines.flow.collectLatest

private suspend fun SessionListViewModel.pendingRecoveryObserver(
    accountHashes: Set<String>,
) {
    // An empty account set collects nothing.
    if (accountHashes.isEmpty()) return
    pendingResponseRecoverySignals(
        accountHashes = accountHashes,
        progress = responseProgressStore.progress,
    ).collectLatest {
        pendingRecoveryCollector(accountHashes)
    }
}
