/*
 * Draws one inbox list entry, chosen by index, as an `InboxFactRow`. Accept and reject are bound
 * to that fact. The row is disabled while `busyAction` points at this fact.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fentatro.app.domain.models.MemoryFact

@Composable
private fun MemoryInboxTabItemContent(
    itemScope: LazyItemScope,
    index: Int,
    items: List<Any?>,
    busyAction: String?,
    onAccept: (MemoryFact) -> Unit,
    onReject: (MemoryFact) -> Unit,
    onEdit: (MemoryFact) -> Unit,
) {
    // Every entry in `items` must be a `MemoryFact`; any other value, null included, makes this
    // cast throw `ClassCastException`.
    val fact = items[index] as MemoryFact
    // A row is busy while the pending action targets this inbox fact
    InboxFactRow(
        fact = fact,
        disabled = busyAction == "inbox-${fact.id}",
        onAccept = { onAccept(fact) },
        onReject = { onReject(fact) },
        onEdit = onEdit,
    )
}
