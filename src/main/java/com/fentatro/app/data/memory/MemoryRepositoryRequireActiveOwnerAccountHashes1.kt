/*
 * Accepts an account string only if it is not blank, so whitespace-only input fails.
 */
package com.fentatro.app.data.memory

internal object MemoryRepositoryRequireActiveOwnerAccountHashes1 : (String) -> Boolean {
    override fun invoke(account: String): Boolean = account.isNotBlank()
}
