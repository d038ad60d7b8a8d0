/*
 * Stores account hashes and session ids with their save time.
 */
package com.fentatro.app.data.chat

internal data class DeletedChatSessionTombstone(
    val accountHashes: List<String>,
    val sessionIds: List<String>,
    val savedAtMs: Long
)
