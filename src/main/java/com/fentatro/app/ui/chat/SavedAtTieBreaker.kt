/*
 * Wraps a comparator and breaks its ties by savedAtMillis ascending, so among equal drafts the
 * earlier save sorts first.
 */
package com.fentatro.app.ui.chat

internal class SavedAtTieBreaker(
    private val base: Comparator<ResolvedLocalDraft>,
) : Comparator<ResolvedLocalDraft> {
    override fun compare(left: ResolvedLocalDraft, right: ResolvedLocalDraft): Int =
        base.compare(left, right).takeIf { it != 0 }
            ?: compareValues(left.draft.savedAtMillis, right.draft.savedAtMillis)
}
