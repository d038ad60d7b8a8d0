/*
 * Draws one fact row of a lazy list from its index. It reads two shared states: the row is
 * highlighted when its id equals the highlighted id, and it gets the shared focus requester when
 * its id equals either the pending or the highlighted id. Reading these state values during
 * composition makes the row recompose when they change. The edit callback gets the whole fact,
 * while the delete callback gets only its id.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.fentatro.app.domain.models.MemoryFact

private class FactsTabItemContent(
    private val items: List<MemoryFact>,
    private val targetFocusRequester: FocusRequester,
    private val onEditClick: (MemoryFact) -> Unit,
    private val onDeleteClick: (String) -> Unit,
    private val highlightedFactIdState: MutableState<String?>,
    private val pendingTargetFactIdState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, which must be the same list that the lazy list was
        // sized from.
        val fact = items[index]
        val factId = fact.id
        // A null highlighted id matches no row, because the id is a non-null String.
        val highlighted = factId == highlightedFactIdState.value
        // The pending or highlighted fact gets the focus requester so it can be scrolled to.
        val targetModifier = if (factId == pendingTargetFactIdState.value ||
            factId == highlightedFactIdState.value
        ) {
            Modifier.focusRequester(targetFocusRequester)
        } else {
            Modifier
        }
        FactRow(
            fact,
            highlighted,
            targetModifier,
            { onEditClick(fact) },
            { onDeleteClick(fact.id) },
        )
    }
}
