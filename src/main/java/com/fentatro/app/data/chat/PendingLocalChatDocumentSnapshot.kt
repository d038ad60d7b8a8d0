/*
 * Groups pending chat document drafts into separate active and retired read-only lists.
 */
package com.fentatro.app.data.chat

data class PendingLocalChatDocumentSnapshot(
    val active: List<PendingLocalChatDocumentDraft>,
    val retired: List<PendingLocalChatDocumentDraft>
)
