/*
 * Looks up the item at a list position and returns the content type that the supplied function
 * gives for it; an index outside the list throws from the list access.
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.MemoryFact

private class FactsItemContentTypeAt(
    private val contentType: (MemoryFact) -> Any?,
    private val items: List<MemoryFact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
