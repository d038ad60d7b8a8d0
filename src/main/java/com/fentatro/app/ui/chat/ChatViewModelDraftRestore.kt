/*
 * Puts a failed send's draft back into draftPreferences under the key used at send time, and
 * points currentDraftKey at that key.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.putChatDraft
import com.fentatro.app.data.chat.removeChatDraft

internal fun ChatViewModel.restoreDraftAfterFailure(draftStorageKeyAtSend: String, draftAtFailure: String): Boolean {
    currentDraftKey = draftStorageKeyAtSend
    // commit() writes synchronously and reports success; a blank draft removes the stored entry
    // instead of saving whitespace.
    return draftPreferences.edit()
        .also { editor ->
            if (draftAtFailure.isBlank()) editor.removeChatDraft(draftStorageKeyAtSend)
            else editor.putChatDraft(draftStorageKeyAtSend, draftAtFailure)
        }
        .commit()
}
