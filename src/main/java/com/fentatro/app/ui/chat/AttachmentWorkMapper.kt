/*
 * Turns each chat UI state into an attachment background-work snapshot and passes it to the
 * wrapped collector, so a UI-state flow can drive attachment work.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class AttachmentWorkMapper(
    private val collector: FlowCollector<AttachmentBackgroundWorkSnapshot>,
) : FlowCollector<ChatUiState> {
    override suspend fun emit(state: ChatUiState) {
        // The legacy uploading flag and the private-mode flag go into the snapshot as separate
        // inputs, alongside the transfers and network availability.
        collector.emit(
            attachmentBackgroundWorkSnapshot(
                transfers = state.attachmentTransfers,
                legacyUploading = state.uploading,
                networkAvailable = state.networkAvailable,
                privateSession = state.privateModeEnabled,
            ),
        )
    }
}
