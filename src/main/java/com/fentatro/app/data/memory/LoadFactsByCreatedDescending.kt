/*
 * Orders memory facts newest first by comparing createdAt with the arguments swapped.
 */
package com.fentatro.app.data.memory

import com.fentatro.app.domain.models.MemoryFact

import kotlin.comparisons.compareValues

class LoadFactsByCreatedDescending : Comparator<MemoryFact> {
    override fun compare(
        a: MemoryFact,
        b: MemoryFact,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
