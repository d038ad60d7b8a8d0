/*
 * Reports a batch save: the drafts saved and the drafts replaced.
 */
package com.fentatro.app.data.chat

data class PendingLocalChatDocumentBatchSaveResult(
    val drafts: List<PendingLocalChatDocumentDraft>,
    val replaced: List<PendingLocalChatDocumentDraft>
)
