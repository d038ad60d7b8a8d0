/*
 * Records a terminal outcome for the pending recovery entry of an assistant message, but only
 * while the request's session still matches the token store's active session.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatRecoveryOutcome
import com.fentatro.app.data.chat.PendingChatRecoveryTerminalReply

internal suspend fun ChatViewModel.markDurableRecoveryOutcome(
    requestSession: AuthSessionSnapshot,
    assistantId: String,
    outcome: PendingChatRecoveryOutcome,
    terminalReply: PendingChatRecoveryTerminalReply?,
    terminalError: String?,
): Boolean {
    // Anything but true from the guarded write, null included, is reported as false.
    return tokenStore.withMatchingActiveSession(requestSession) {
        pendingChatRecoveryStore.markOutcome(
            assistantMessageId = assistantId,
            outcome = outcome,
            terminalReply = terminalReply,
            terminalError = terminalError,
        )
    } == true
}
