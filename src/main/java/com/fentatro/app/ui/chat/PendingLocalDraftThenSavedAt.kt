/*
 * Wraps another draft comparator and breaks its ties by ascending save time, so drafts it treats
 * as equal still sort oldest first.
 */
package com.fentatro.app.ui.chat

private class PendingLocalDraftThenSavedAt(
    private val comparator: Comparator<ResolvedLocalDraft>,
) : Comparator<ResolvedLocalDraft> {
    override fun compare(
        first: ResolvedLocalDraft,
        second: ResolvedLocalDraft,
    ): Int {
        val compared = comparator.compare(first, second)
        if (compared != 0) return compared
        return compareValues(first.draft.savedAtMillis, second.draft.savedAtMillis)
    }
}
