package com.fentatro.app.data.chat

/**
 * Pairs a draft list with one save result; data class equality compares both.
 */
internal data class PendingLocalChatDocumentReplacement(
    val drafts: List<PendingLocalChatDocumentDraft>,
    val result: PendingLocalChatDocumentSaveResult
)
