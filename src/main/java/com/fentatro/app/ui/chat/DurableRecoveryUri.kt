/*
 * Picks a recovery URI for the draft, accepting only candidates the model's context reports as
 * durable chat document sources.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft

private suspend fun durableRecoveryUri(
    draft: PendingLocalChatDocumentDraft,
    model: ChatViewModel
): String? = preferredPendingLocalDocumentRecoveryUri(draft) { uri ->
    isDurableChatDocumentSource(model.context, uri)
}
