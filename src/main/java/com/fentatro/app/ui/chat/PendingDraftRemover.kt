package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft

/**
 * Removes a pending local-document draft from `pendingLocalChatDocumentStore`. The lookup is keyed
 * on the committed draft's account hash, route and local URI so a sibling draft for the same
 * account on another route is preserved.
 */
internal class PendingDraftRemover(
    private val model: ChatViewModel,
    private val committedLocalDraft: PendingLocalChatDocumentDraft,
) {
    /**
     * Null when no stored draft matches all three keys; otherwise the result of removeIfMatches on
     * the stored instance.
     */
    fun remove(): Boolean? = model.pendingLocalChatDocumentStore.all()
        .firstOrNull { draft ->
            draft.accountHash == committedLocalDraft.accountHash &&
                draft.route == committedLocalDraft.route &&
                draft.localUri == committedLocalDraft.localUri
        }
        ?.let(model.pendingLocalChatDocumentStore::removeIfMatches)
}
