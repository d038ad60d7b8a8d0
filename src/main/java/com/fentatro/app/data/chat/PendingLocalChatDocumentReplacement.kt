/*
 * Bundles a list of pending chat document drafts with a single save result.
 */
package com.fentatro.app.data.chat

data class PendingLocalChatDocumentReplacement(
    val drafts: List<PendingLocalChatDocumentDraft>,
    val result: PendingLocalChatDocumentSaveResult
)
