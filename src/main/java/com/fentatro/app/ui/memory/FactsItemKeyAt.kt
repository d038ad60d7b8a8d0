/*
 * Looks up the item at a list position and returns the key that the supplied function computes for
 * it, so keys follow the items.
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.MemoryFact

private class FactsItemKeyAt(
    private val key: (MemoryFact) -> Any,
    private val items: List<MemoryFact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
