/*
 * Maps an account string to its hash by delegating to memoryFileAccountHash.
 */
package com.fentatro.app.data.memory

internal object MemoryRepositoryOwnerIsStillActiveActiveHashes2 : (String) -> String {
    override fun invoke(account: String): String = memoryFileAccountHash(account)
}
