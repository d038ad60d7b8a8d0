/*
 * Holds one saved draft, plus a replaced draft that may be null.
 */
package com.fentatro.app.data.chat

data class PendingLocalChatDocumentSaveResult(
    val draft: PendingLocalChatDocumentDraft,
    val replaced: PendingLocalChatDocumentDraft?
)
