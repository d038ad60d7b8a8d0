/*
 * Groups pending attachment drafts into two separate lists, active and retired.
 */
package com.fentatro.app.data.chat

data class PendingChatAttachmentAccountSnapshot(
    val active: List<PendingChatAttachmentDraft>,
    val retired: List<PendingChatAttachmentDraft>,
)
