package com.fentatro.app.ui.chat

private class PendingLocalDraftQueueOrder : Comparator<ResolvedLocalDraft> {
    override fun compare(
        first: ResolvedLocalDraft,
        second: ResolvedLocalDraft,
    ): Int {
        // A positive queue order is used as the sort key; otherwise the save time is.
        val firstOrder = first.draft.queueOrder.takeIf { it > 0L } ?: first.draft.savedAtMillis
        val secondOrder = second.draft.queueOrder.takeIf { it > 0L } ?: second.draft.savedAtMillis
        // Example: queue orders 3 and 0 with save time 100 compare as 3 against 100.
        return compareValues(firstOrder, secondOrder)
    }
}
