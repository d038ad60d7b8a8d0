/*
 * Describes which account hashes and session ids a deletion covers. It can trim entries and drop
 * blank ones, and it can test whether two scopes share at least one account and at least one
 * session.
 */
package com.fentatro.app.data.chat

data class ChatSessionDeletionScope(
    val accountHashes: Set<String>,
    val sessionIds: Set<String>
) {
    fun normalized(): ChatSessionDeletionScope {
        val normalizedAccounts = accountHashes
            .map { it.trim() }
            .filterNot { it.isBlank() }
            .toSet()
        val normalizedSessionIds = sessionIds
            .map { it.trim() }
            .filterNot { it.isBlank() }
            .toSet()
        return ChatSessionDeletionScope(
            accountHashes = normalizedAccounts,
            sessionIds = normalizedSessionIds
        )
    }

    /**
     * Accounts and sessions are matched separately, not as pairs, so accounts {a} and sessions
     * {s1} overlap with accounts {a}, {b} and sessions {s2}, {s1}. An empty set on either side
     * yields false.
     */
    fun overlaps(other: ChatSessionDeletionScope): Boolean {
        val sameAccount = accountHashes.any { it in other.accountHashes }
        if (!sameAccount) return false
        return sessionIds.any { it in other.sessionIds }
    }
}
