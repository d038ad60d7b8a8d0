/*
 * Turns an account string into its hash by delegating to memoryFileAccountHash.
 */
package com.fentatro.app.data.memory

internal object MemoryRepositoryRequireActiveOwnerAccountHashes2 : (String) -> String {
    override fun invoke(account: String): String = memoryFileAccountHash(account)
}
