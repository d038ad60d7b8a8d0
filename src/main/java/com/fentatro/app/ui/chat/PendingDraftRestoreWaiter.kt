/*
 * Suspends until each late-registered URI is either still actively staging or already a durable
 * document source. It rechecks every 50 ms, and durability checks run on the IO dispatcher.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class PendingDraftRestoreWaiter(
    private val lateRegistrationUris: Set<String>,
    private val viewModel: ChatViewModel,
) {
    // Polls until every late-registered URI is either still staging or already durable.
    suspend fun run() {
        var activeStaging = activePendingDocumentStaging(lateRegistrationUris)
        var durableSources = withContext(Dispatchers.IO) {
            durableSourceUris(lateRegistrationUris, viewModel)
        }
        // An empty set returns at once. Otherwise the loop ends only when every URI is covered,
        // for example one staging and one durable, and it has no timeout.
        while (lateRegistrationUris.isNotEmpty() && lateRegistrationUris.any { uri ->
                uri !in activeStaging && uri !in durableSources
            }
        ) {
            delay(50)
            activeStaging = activePendingDocumentStaging(lateRegistrationUris)
            durableSources = withContext(Dispatchers.IO) {
                durableSourceUris(lateRegistrationUris, viewModel)
            }
        }
    }

    private fun durableSourceUris(uris: Set<String>, model: ChatViewModel): Set<String> =
        uris.filterTo(mutableSetOf()) { uri -> isDurableChatDocumentSource(model.context, uri) }
}
