/*
 * Maps an account value to its memory file account hash.
 */
package com.fentatro.app.data.memory

internal object ClaimPendingMemoryFileAccountHash : (String) -> String {
    override fun invoke(p1: String): String = memoryFileAccountHash(p1)
}
