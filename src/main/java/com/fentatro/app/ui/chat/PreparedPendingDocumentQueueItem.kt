/*
 * Pairs a pending document draft with the local URI created for it, if any.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft

internal data class PreparedPendingDocumentQueueItem(
    val draft: PendingLocalChatDocumentDraft,
    val createdLocalUri: String? = null,
)
