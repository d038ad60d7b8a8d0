/*
 * Writes an outcome, terminal reply and optional error for one assistant message to the view
 * model's pending chat recovery store, returning whatever Boolean the store reports.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatRecoveryOutcome
import com.fentatro.app.data.chat.PendingChatRecoveryTerminalReply

private fun sendInternalMarkDurableRecoveryOutcome(
    model: ChatViewModel,
    assistantId: String,
    outcome: PendingChatRecoveryOutcome,
    terminalReply: PendingChatRecoveryTerminalReply,
    terminalError: String?
): Boolean = model.pendingChatRecoveryStore.markOutcome(
    assistantMessageId = assistantId,
    outcome = outcome,
    terminalReply = terminalReply,
    terminalError = terminalError
)
