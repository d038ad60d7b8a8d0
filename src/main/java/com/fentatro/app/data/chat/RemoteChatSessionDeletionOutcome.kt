/*
 * Enumerates the three results a remote chat session deletion can end with.
 */
package com.fentatro.app.data.chat

enum class RemoteChatSessionDeletionOutcome {
    Deleted,
    Rejected,
    NotStarted
}
