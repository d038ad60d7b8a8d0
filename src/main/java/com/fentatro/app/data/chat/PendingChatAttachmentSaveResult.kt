/*
 * Pairs an account snapshot with replaced drafts; replacedDrafts defaults to the one replaced
 * draft, or empty when null.
 */
package com.fentatro.app.data.chat

data class PendingChatAttachmentSaveResult(
    val snapshot: PendingChatAttachmentAccountSnapshot,
    val replaced: PendingChatAttachmentDraft?,
    val replacedDrafts: List<PendingChatAttachmentDraft> = listOfNotNull(replaced)
)
