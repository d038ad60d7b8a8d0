/*
 * Pairs an earlier document draft with the draft that supersedes it.
 */
package com.fentatro.app.data.chat

data class PendingLocalChatDocumentMigration(
    val previous: PendingLocalChatDocumentDraft,
    val draft: PendingLocalChatDocumentDraft
)
