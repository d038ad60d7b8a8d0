/*
 * Keeps one progress entry per chat session id, scoped by an account hash and a response id, and
 * publishes the whole map through a StateFlow. Each public mutator runs under the instance lock,
 * and most of them go through mutate. mutate drops stale entries, applies the change and then caps
 * the map size, assigning the flow only when the result differs. An entry starts Active through
 * begin and may change stage or move to the background while Active. It then either disappears or
 * becomes ReadyUnseen or Error through complete or fail, and markSeen removes those finished
 * entries. Map order is insertion order, and eviction depends on it.
 */
package com.fentatro.app.data.chat

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class ChatResponseProgressStore @Inject constructor() {
    /**
     * Every write assigns a newly built map and never edits the current one, so each value the
     * flow holds is a fixed snapshot.
     */
    private val mutableProgress = MutableStateFlow<Map<String, ChatResponseProgress>>(emptyMap())
    val progress: StateFlow<Map<String, ChatResponseProgress>> = mutableProgress.asStateFlow()

    @Synchronized
    fun begin(
        sessionId: String,
        responseId: String,
        accountHash: String,
        stage: ChatResponseProgressStage = ChatResponseProgressStage.Thinking,
        skip: Boolean = false,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // A blank session, response or account id is ignored, and so is an explicit skip.
        if (skip || !validIdentity(sessionId, responseId, accountHash)) return
        mutate(nowMs) { current ->
            val existing = current[sessionId]
            // Restarting the same response when nothing would change leaves the map untouched, so
            // nothing is emitted and updatedAtMs is not refreshed.
            if (
                existing?.responseId == responseId &&
                existing.accountHash == accountHash &&
                existing.state == ChatResponseProgressState.Active &&
                existing.stage == stage &&
                !existing.isBackground &&
                existing.errorMessage == null
            ) {
                current
            } else {
                // A restarted response keeps its original start time, while a different response
                // id or account on the same session replaces the entry and starts the clock at
                // nowMs.
                current.withEntryAtSamePosition(
                    sessionId,
                    ChatResponseProgress(
                        sessionId = sessionId,
                        responseId = responseId,
                        accountHash = accountHash,
                        stage = stage,
                        state = ChatResponseProgressState.Active,
                        isBackground = false,
                        errorMessage = null,
                        startedAtMs = existing
                            ?.takeIf { it.responseId == responseId && it.accountHash == accountHash }
                            ?.startedAtMs
                            ?: nowMs,
                        updatedAtMs = nowMs,
                    ),
                )
            }
        }
    }

    @Synchronized
    fun update(
        sessionId: String,
        responseId: String,
        accountHash: String,
        stage: ChatResponseProgressStage,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // Only an Active entry with a matching response and account changes, and an unchanged
        // stage leaves updatedAtMs as it is.
        mutateMatchingActive(sessionId, responseId, accountHash, nowMs) { current ->
            if (current.stage == stage) current else current.copy(stage = stage, updatedAtMs = nowMs)
        }
    }

    @Synchronized
    fun markBackground(
        sessionId: String,
        responseId: String,
        accountHash: String,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        mutateMatchingActive(sessionId, responseId, accountHash, nowMs) { current ->
            if (current.isBackground) current else current.copy(isBackground = true, updatedAtMs = nowMs)
        }
    }

    @Synchronized
    fun complete(
        sessionId: String,
        responseId: String,
        accountHash: String,
        visibleSessionId: String?,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        mutate(nowMs) { current ->
            val response = current.matching(sessionId, responseId, accountHash)
                ?: return@mutate current
            if (response.state != ChatResponseProgressState.Active) return@mutate current
            // When this session is the visible one, the finished entry is dropped instead of being
            // kept as ReadyUnseen.
            if (visibleSessionId == sessionId) current.without(sessionId)
            else current.withEntryAtSamePosition(
                sessionId,
                response.copy(
                    state = ChatResponseProgressState.ReadyUnseen,
                    isBackground = true,
                    errorMessage = null,
                    updatedAtMs = nowMs,
                ),
            )
        }
    }

    @Synchronized
    fun fail(
        sessionId: String,
        responseId: String,
        accountHash: String,
        errorMessage: String? = null,
        visibleSessionId: String? = null,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // Follows the same path as complete, but the entry becomes Error, and a message that is
        // blank after trimming is stored as null.
        mutate(nowMs) { current ->
            val response = current.matching(sessionId, responseId, accountHash)
                ?: return@mutate current
            if (response.state != ChatResponseProgressState.Active) return@mutate current
            if (visibleSessionId == sessionId) current.without(sessionId)
            else current.withEntryAtSamePosition(
                sessionId,
                response.copy(
                    state = ChatResponseProgressState.Error,
                    isBackground = true,
                    errorMessage = errorMessage?.trim()?.takeIf { it.isNotEmpty() },
                    updatedAtMs = nowMs,
                ),
            )
        }
    }

    @Synchronized
    fun markSeen(sessionId: String, accountHash: String, nowMs: Long = System.currentTimeMillis()) {
        // Matches by session and account only, so any response id is accepted.
        mutate(nowMs) { current ->
            val response = current[sessionId]?.takeIf { it.accountHash == accountHash }
                ?: return@mutate current
            // Seeing a background Active entry brings it back to the foreground, and finished
            // entries are removed; for example, an Error entry vanishes once its session is marked
            // seen.
            when (response.state) {
                ChatResponseProgressState.Active -> {
                    if (!response.isBackground) current
                    else current.withEntryAtSamePosition(
                        sessionId,
                        response.copy(isBackground = false, updatedAtMs = nowMs),
                    )
                }
                ChatResponseProgressState.ReadyUnseen,
                ChatResponseProgressState.Error -> current.without(sessionId)
            }
        }
    }

    @Synchronized
    fun clearSession(sessionId: String, accountHash: String) {
        if (sessionId.isBlank() || accountHash.isBlank()) return
        // Skips the age filter and the size cap, so only the named entry can change, and an entry
        // owned by another account is left alone.
        mutateWithoutPruning { current ->
            val response = current[sessionId]
            if (response?.accountHash == accountHash) {
                current.without(sessionId)
            } else {
                current
            }
        }
    }

    @Synchronized
    fun clearAll() {
        // Unlike the other mutators, this ignores the account and clears every session.
        if (mutableProgress.value.isEmpty()) return
        mutableProgress.value = emptyMap()
    }

    /**
     * Moves the progress entry of a local session id to the server-assigned session id,
     * keeping its position in the map and refreshing its timestamp.
     */
    @Synchronized
    fun remap(
        localSessionId: String,
        serverSessionId: String,
        responseId: String,
        accountHash: String,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        if (localSessionId.isBlank() || serverSessionId.isBlank()) return false
        // Identical ids count as success even when no entry exists.
        if (localSessionId == serverSessionId) return true
        // Set inside the inline lambda, and it stays false when there is no matching local entry
        // or when the server id holds a different response.
        var remapped = false
        mutate(nowMs) { current ->
            val response = current.matching(localSessionId, responseId, accountHash)
                ?: return@mutate current

            val canonical = current[serverSessionId]
            if (canonical != null && (canonical.responseId != responseId || canonical.accountHash != accountHash)) {
                // The server id already tracks another response, so only the local entry is dropped.
                return@mutate current.without(localSessionId)
            }

            // With no server entry, the renamed entry takes the local entry's slot; for example,
            // order [a, local, b] becomes [a, server, b].
            val next = if (canonical == null) {
                buildMap(current.size) {
                    for ((id, value) in current) {
                        if (id == localSessionId) {
                            put(serverSessionId, response.copy(sessionId = serverSessionId, updatedAtMs = nowMs))
                        } else {
                            put(id, value)
                        }
                    }
                }
            } else {
                // A finished entry under the server id wins over the local one.
                val kept = if (canonical.state != ChatResponseProgressState.Active) canonical else response
                buildMap(current.size - 1) {
                    for ((id, value) in current) {
                        when (id) {
                            localSessionId -> Unit
                            serverSessionId -> put(
                                serverSessionId,
                                kept.copy(sessionId = serverSessionId, updatedAtMs = nowMs),
                            )
                            else -> put(id, value)
                        }
                    }
                }
            }
            remapped = true
            next
        }
        return remapped
    }

    /**
     * Applies only the age filter and the cap; for example, an entry last updated 25 hours ago is
     * dropped.
     */
    @Synchronized
    fun prune(nowMs: Long = System.currentTimeMillis()) {
        mutate(nowMs) { current -> current }
    }

    /**
     * Shared by update and markBackground, it ignores missing, mismatched or finished entries and
     * keeps the map as it is when transform returns an equal entry.
     */
    private fun mutateMatchingActive(
        sessionId: String,
        responseId: String,
        accountHash: String,
        nowMs: Long,
        transform: (ChatResponseProgress) -> ChatResponseProgress,
    ) {
        mutate(nowMs) { current ->
            val response = current.matching(sessionId, responseId, accountHash)
                ?: return@mutate current
            if (response.state != ChatResponseProgressState.Active) return@mutate current

            val updated = transform(response)
            if (updated == response) {
                current
            } else {
                current.withEntryAtSamePosition(sessionId, updated)
            }
        }
    }

    private inline fun mutate(
        nowMs: Long,
        transform: (Map<String, ChatResponseProgress>) -> Map<String, ChatResponseProgress>,
    ) {
        val current = mutableProgress.value
        // transform receives the map after the age filter, so an expired entry behaves as absent,
        // and capping after the transform bounds entries that begin adds.
        val next = transform(current.filterFresh(nowMs)).capEntries()
        // The comparison is against the unfiltered value, so a call that changes nothing itself
        // still emits when an entry has expired.
        if (next != current) {
            mutableProgress.value = next
        }
    }

    private inline fun mutateWithoutPruning(
        transform: (Map<String, ChatResponseProgress>) -> Map<String, ChatResponseProgress>,
    ) {
        val current = mutableProgress.value
        val next = transform(current)
        if (next != current) {
            mutableProgress.value = next
        }
    }
}
