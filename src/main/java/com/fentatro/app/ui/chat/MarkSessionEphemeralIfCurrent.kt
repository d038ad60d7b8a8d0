/*
 * Forwards both session ids to the repository's ephemeral marker and always returns true.
 */
package com.fentatro.app.ui.chat

internal fun ChatViewModel.markSessionEphemeralIfCurrent(
    currentSession: String,
    serverSession: String,
): Boolean {
    repository.markSessionEphemeral(currentSession, serverSession)
    return true
}
