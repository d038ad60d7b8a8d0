/*
 * Sorts pending attachment drafts newest first by comparing save times with the arguments swapped;
 * equal save times compare as zero.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatAttachmentDraft

private class PendingAttachmentDraftSavedAtDescending : Comparator<PendingChatAttachmentDraft> {
    override fun compare(
        first: PendingChatAttachmentDraft,
        second: PendingChatAttachmentDraft,
    ): Int {
        return compareValues(second.savedAtMillis, first.savedAtMillis)
    }
}
