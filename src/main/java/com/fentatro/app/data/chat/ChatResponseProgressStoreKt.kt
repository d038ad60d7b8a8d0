/*
 * Helpers over the progress map used by the store: identity checks, lookup, and copy-on-write
 * insert and removal that keep LinkedHashMap insertion order. It also holds the age filter and the
 * size cap that each pruning mutation applies.
 */
@file:JvmName("ChatResponseProgressStoreKt")

package com.fentatro.app.data.chat

const val CHAT_RESPONSE_PROGRESS_MAX_AGE_MS = 86_400_000L
const val CHAT_RESPONSE_PROGRESS_MAX_ENTRIES = 32

internal fun validIdentity(sessionId: String, responseId: String, accountHash: String): Boolean =
    sessionId.isNotBlank() && responseId.isNotBlank() && accountHash.isNotBlank()

internal fun Map<String, ChatResponseProgress>.matching(
    sessionId: String,
    responseId: String,
    accountHash: String,
): ChatResponseProgress? = get(sessionId)?.takeIf { response ->
    response.responseId == responseId && response.accountHash == accountHash
}

internal fun Map<String, ChatResponseProgress>.withEntryAtSamePosition(
    key: String,
    value: ChatResponseProgress,
): Map<String, ChatResponseProgress> {
    // Copying into a LinkedHashMap keeps an overwritten key in its existing slot, while a new key
    // is appended at the end.
    val updated = LinkedHashMap(this)
    updated[key] = value
    return updated
}

internal fun Map<String, ChatResponseProgress>.without(key: String): Map<String, ChatResponseProgress> {
    val updated = LinkedHashMap(this)
    updated.remove(key)
    return updated
}

// Drops entries older than the maximum age or stamped in the future.
internal fun Map<String, ChatResponseProgress>.filterFresh(nowMs: Long): Map<String, ChatResponseProgress> {
    val threshold = nowMs - CHAT_RESPONSE_PROGRESS_MAX_AGE_MS
    // Returns the same instance when nothing is stale. The range is inclusive, so with nowMs
    // 100_000_000 an entry stamped 13_600_000 stays.
    return if (values.all { it.updatedAtMs in threshold..nowMs }) this
    else filterValues { it.updatedAtMs in threshold..nowMs }
}

// Evicts finished entries first, then the oldest ones, until the entry limit is met.
internal fun Map<String, ChatResponseProgress>.capEntries(): Map<String, ChatResponseProgress> {
    if (size <= CHAT_RESPONSE_PROGRESS_MAX_ENTRIES) return this
    // Finished entries are taken in map order, and no more of them than the excess.
    val removable = entries
        .asSequence()
        .filter { (_, response) -> response.state != ChatResponseProgressState.Active }
        .map { (sessionId, _) -> sessionId }
        .take(size - CHAT_RESPONSE_PROGRESS_MAX_ENTRIES)
        .toSet()
    val bounded = filterNot { (sessionId, _) -> sessionId in removable }
    val excess = bounded.size - CHAT_RESPONSE_PROGRESS_MAX_ENTRIES
    // Any remaining excess is removed from the front of the map; for example, 34 Active entries
    // lose their first two.
    return if (excess <= 0) bounded else bounded.entries.drop(excess).associate { it.toPair() }
}
