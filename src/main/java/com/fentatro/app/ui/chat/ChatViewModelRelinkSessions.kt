/*
 * After a send, relinks uploaded media from both the local session id and the server-reported
 * session id to the canonical server id, then remaps the current draft storage key.
 */
package com.fentatro.app.ui.chat

internal fun ChatViewModel.relinkSessionsAfterSend(
    currentSession: String,
    serverSession: String,
    serverId: String,
    composerAtSend: ChatUiState,
) {
    // Each relink is skipped when the ids already match.
    if (currentSession != serverId) {
        uploadedMediaStore.relinkSession(currentSession, serverId)
    }
    if (serverSession != serverId) {
        uploadedMediaStore.relinkSession(serverSession, serverId)
    }
    remapCurrentDraftStorageKey(currentSession, serverId, composerAtSend.projectId)
}
