/*
 * Gathers the staged URIs of pending drafts that are not yet durable, keeping the candidates'
 * order.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft

internal fun collectLateRegistrationUris(
    routeCandidates: List<PendingLocalChatDocumentDraft>,
    model: ChatViewModel,
): List<String> = buildList {
    routeCandidates.forEach { draft ->
        draft.stagedLocalUri
            ?.takeIf {
                // A draft is skipped if either its staged copy or its original local URI is
                // already durable, or if it has no staged URI at all.
                !isDurableChatDocumentSource(model.context, it) &&
                    !isDurableChatDocumentSource(model.context, draft.localUri)
            }
            ?.let(::add)
    }
}
