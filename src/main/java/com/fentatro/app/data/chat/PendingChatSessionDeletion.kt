/*
 * Pairs an internal deletion ticket with its pending recovery checkpoints.
 */
package com.fentatro.app.data.chat

data class PendingChatSessionDeletion(
    internal val ticket: ChatSessionDeletionTicket,
    val checkpoints: List<PendingChatRecoveryCheckpoint>
)
