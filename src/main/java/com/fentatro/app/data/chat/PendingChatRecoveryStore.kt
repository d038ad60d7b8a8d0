/*
 * Stores pending chat recovery checkpoints in private SharedPreferences as a Gson JSON list, next
 * to a second list of tombstones that record deleted chat sessions. Reads go through active(),
 * which normalizes the stored checkpoints, drops any that overlap a tombstone, and writes back
 * when the list changed. A ChatSessionDeletionGate controls the order of deletion: begin collects
 * the affected checkpoints into a ticket, then cancel restores them, or durable and complete
 * finish the deletion. The gate calls back into isDurablyDeleted, persistDeleted and
 * removeDeleted, so tombstone storage lives in this class.
 */
package com.fentatro.app.data.chat

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.lang.reflect.Type
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PendingChatRecoveryStore @Inject constructor(
    @ApplicationContext context: Context,
    private val gson: Gson
) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * The TypeToken keeps the generic element type, so Gson builds checkpoint objects rather than
     * untyped maps.
     */
    private val listType: Type = object : TypeToken<List<PendingChatRecoveryCheckpoint>>() {}.type
    private val tombstoneListType: Type = object : TypeToken<List<DeletedChatSessionTombstone>>() {}.type
    /**
     * The gate receives method references to this store's tombstone functions, so it decides
     * ordering while this class persists the records.
     */
    private val sessionDeletionGate = ChatSessionDeletionGate(
        isDurablyDeleted = ::isDurablyDeleted,
        persistDeleted = ::persistDeleted,
        removeDeleted = ::removeDeleted
    )

    /**
     * Scopes the commit to one account and the given session ids, and returns whatever nullable
     * result commitIfOpen gives.
     */
    suspend fun <T> withSessionCommit(
        accountHash: String,
        sessionIds: Set<String>,
        block: suspend () -> T
    ): T? = sessionDeletionGate.commitIfOpen(
        scope = ChatSessionDeletionScope(
            accountHashes = setOf(accountHash),
            sessionIds = sessionIds
        ),
        block = block
    )

    suspend fun <T> withCheckpointCommit(
        assistantMessageId: String,
        privateSession: Boolean,
        block: suspend () -> T
    ): T? = if (privateSession) {
        // Private sessions skip the gate entirely, so their block always runs.
        block()
    } else {
        // The scope is resolved lazily from the active checkpoint with this assistant message id;
        // if none matches, the gate receives a null scope.
        sessionDeletionGate.commitIfOpen(
            resolveScope = {
                active()
                    .firstOrNull { it.assistantMessageId == assistantMessageId }
                    ?.let(::deletionScope)
            },
            block = block
        )
    }

    internal suspend fun beginSessionDeletion(
        accountHashes: Set<String>,
        sessionId: String
    ): PendingChatSessionDeletion? {
        var removed: List<PendingChatRecoveryCheckpoint> = emptyList()
        // removed holds the checkpoints from the most recent expandScope call; if the gate returns
        // no ticket, they are discarded and null is returned.
        val ticket = sessionDeletionGate.beginDeletion(
            initialScope = ChatSessionDeletionScope(
                accountHashes = accountHashes,
                sessionIds = setOf(sessionId)
            ),
            expandScope = { requested ->
                removed = active().filter { checkpoint ->
                    checkpoint.accountHash in requested.accountHashes &&
                        (
                            checkpoint.localSessionId in requested.sessionIds ||
                                checkpoint.serverSessionId in requested.sessionIds
                            )
                }
                requested.copy(
                    sessionIds = requested.sessionIds + removed.flatMap { checkpoint ->
                        listOf(checkpoint.localSessionId, checkpoint.serverSessionId)
                    }
                )
            }
        ) ?: return null
        return PendingChatSessionDeletion(ticket, removed)
    }

    internal suspend fun cancelSessionDeletion(deletion: PendingChatSessionDeletion) {
        sessionDeletionGate.cancelDeletion(deletion.ticket) {
            // check throws IllegalStateException when the restoring write fails, rather than
            // losing the collected checkpoints silently.
            check(restoreDeletionCheckpoints(deletion.checkpoints)) {
                "Unable to restore chat recovery after rejected deletion"
            }
        }
    }

    internal suspend fun makeSessionDeletionDurable(deletion: PendingChatSessionDeletion) {
        sessionDeletionGate.makeDeletionDurable(deletion.ticket)
    }

    internal suspend fun <T> completeSessionDeletion(
        deletion: PendingChatSessionDeletion,
        block: suspend (List<PendingChatRecoveryCheckpoint>) -> T
    ): T = sessionDeletionGate.completeDeletion(deletion.ticket) {
        block(deletion.checkpoints)
    }

    @Synchronized
    fun active(nowMs: Long = System.currentTimeMillis()): List<PendingChatRecoveryCheckpoint> {
        // Writes back only when the filtered list differs from what was decoded, so expired or
        // tombstoned entries are pruned on read.
        val current = decode()
        return normalizePendingChatRecoveryCheckpoints(current, nowMs)
            .filterNot { isDurablyDeleted(deletionScope(it)) }
            .also { normalized ->
                if (normalized != current) write(normalized)
            }
    }

    @Synchronized
    fun save(
        checkpoint: PendingChatRecoveryCheckpoint,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        // 14 days
        val normalized = normalizedPendingChatRecoveryCheckpoint(checkpoint, nowMs, 1_209_600_000L) ?: return false
        // A false result covers both an invalid checkpoint and a blocked scope; callers cannot
        // tell them apart.
        if (sessionDeletionGate.isBlocked(deletionScope(normalized))) return false
        return write(upsertPendingChatRecoveryCheckpoint(decode(), normalized, nowMs))
    }

    @Synchronized
    fun markOutcome(
        assistantMessageId: String,
        outcome: PendingChatRecoveryOutcome,
        terminalReply: PendingChatRecoveryTerminalReply? = null,
        terminalError: String? = null,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        // This first lookup only provides the scope for the block check; the update decodes the
        // list again.
        val checkpoint = decode().firstOrNull { it.assistantMessageId == assistantMessageId } ?: return false
        if (sessionDeletionGate.isBlocked(deletionScope(checkpoint))) return false
        val updated = updatePendingChatRecoveryOutcome(
            decode(),
            assistantMessageId,
            outcome,
            terminalReply,
            terminalError,
            nowMs
        ) ?: return false
        return write(updated)
    }

    @Synchronized
    fun remove(assistantMessageId: String) {
        removeAndReturn(assistantMessageId)
    }

    @Synchronized
    fun removeAndReturn(assistantMessageId: String): PendingChatRecoveryCheckpoint? {
        // A blank id returns null before storage is read.
        if (assistantMessageId.isBlank()) return null
        val current = decode()
        val removed = current.firstOrNull { it.assistantMessageId == assistantMessageId } ?: return null
        // The removed checkpoint is returned only when the commit succeeded, so null means either
        // absent or not written.
        return if (write(current.filterNot { it.assistantMessageId == assistantMessageId })) removed else null
    }

    private fun decode(): List<PendingChatRecoveryCheckpoint> {
        // A missing, blank or unparsable value reads as an empty list, and the next write replaces
        // the corrupt data.
        val raw = preferences.getString(PREFERENCES_KEY, null)?.takeIf { it.isNotBlank() } ?: return emptyList()
        return runCatching { gson.fromJson<List<PendingChatRecoveryCheckpoint>>(raw, listType) }
            .getOrNull()
            .orEmpty()
    }

    private fun write(checkpoints: List<PendingChatRecoveryCheckpoint>): Boolean {
        // commit() writes synchronously and reports success, which every Boolean result in this
        // class relies on.
        return preferences.edit().putString(PREFERENCES_KEY, gson.toJson(checkpoints)).commit()
    }

    private fun restoreDeletionCheckpoints(checkpoints: List<PendingChatRecoveryCheckpoint>): Boolean {
        if (checkpoints.isEmpty()) return true
        // This method is not @Synchronized, so it locks the instance explicitly to match the other
        // writers.
        synchronized(this) {
            val nowMs = System.currentTimeMillis()
            var restored = decode()
            checkpoints.forEach { checkpoint ->
                restored = upsertPendingChatRecoveryCheckpoint(restored, checkpoint, nowMs)
            }
            return write(restored)
        }
    }

    /**
     * The scope of one checkpoint is its account plus both its local and server session ids.
     */
    private fun deletionScope(checkpoint: PendingChatRecoveryCheckpoint): ChatSessionDeletionScope =
        ChatSessionDeletionScope(
            accountHashes = setOf(checkpoint.accountHash),
            sessionIds = setOf(checkpoint.localSessionId, checkpoint.serverSessionId)
        )

    @Synchronized
    internal fun isDurablyDeleted(scope: ChatSessionDeletionScope): Boolean =
        decodeTombstones().any { tombstone -> tombstone.scope().overlaps(scope) }

    @Synchronized
    internal fun persistDeleted(scope: ChatSessionDeletionScope): Boolean {
        val nowMs = System.currentTimeMillis()
        // decodeTombstones(nowMs) already drops expired and malformed entries, so this rewrite
        // also prunes them. Sorting newest first and keeping 64 always retains the new entry,
        // because it carries nowMs.
        val updated = (decodeTombstones(nowMs) + DeletedChatSessionTombstone(
            accountHashes = scope.accountHashes.toList(),
            sessionIds = scope.sessionIds.toList(),
            savedAtMs = nowMs
        )).sortedByDescending { it.savedAtMs }
            .take(DELETED_CHAT_SESSION_TOMBSTONE_MAX_ENTRIES)
        return preferences.edit().putString(DELETED_SESSIONS_KEY, gson.toJson(updated)).commit()
    }

    @Synchronized
    internal fun removeDeleted(scope: ChatSessionDeletionScope): Boolean {
        val current = decodeTombstones()
        val updated = current.filterNot { tombstone -> tombstone.scope().overlaps(scope) }
        // When nothing overlaps, this returns success without touching storage.
        if (updated.size == current.size) return true
        val edit = preferences.edit()
        // An emptied list removes the key instead of storing an empty JSON array.
        if (updated.isEmpty()) edit.remove(DELETED_SESSIONS_KEY) else edit.putString(DELETED_SESSIONS_KEY, gson.toJson(updated))
        return edit.commit()
    }

    private fun decodeTombstones(nowMs: Long = System.currentTimeMillis()): List<DeletedChatSessionTombstone> {
        val raw = preferences.getString(DELETED_SESSIONS_KEY, null)?.takeIf { it.isNotBlank() } ?: return emptyList()
        return runCatching { gson.fromJson<List<DeletedChatSessionTombstone>>(raw, tombstoneListType) }
            .getOrNull()
            .orEmpty()
            .mapNotNull { tombstone ->
                // Gson may leave fields null, so every field is read defensively.
                val accountHashes = runCatching { tombstone.accountHashes }
                    .getOrNull()
                    .orEmpty()
                    .asSequence()
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .toSet()
                val sessionIds = runCatching { tombstone.sessionIds }
                    .getOrNull()
                    .orEmpty()
                    .asSequence()
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .toSet()
                // A missing timestamp becomes 0, which the age check below rejects.
                val savedAtMs = runCatching { tombstone.savedAtMs }.getOrDefault(0L)
                // The limit is 28 days, or 2,419,200,000 ms. A tombstone saved 30 days ago is
                // dropped, and so is one stamped later than nowMs, as after a clock change.
                if (
                    accountHashes.isEmpty() ||
                    sessionIds.isEmpty() ||
                    savedAtMs < nowMs - DELETED_CHAT_SESSION_TOMBSTONE_MAX_AGE_MS ||
                    savedAtMs > nowMs
                ) {
                    null
                } else {
                    DeletedChatSessionTombstone(accountHashes.toList(), sessionIds.toList(), savedAtMs)
                }
            }
    }

    /**
     * Converts the stored lists to sets so they can be compared with overlaps().
     */
    private fun DeletedChatSessionTombstone.scope(): ChatSessionDeletionScope =
        ChatSessionDeletionScope(accountHashes.toSet(), sessionIds.toSet())

    private companion object {
        const val PREFERENCES_NAME = "fentatro_pending_chat_recovery"
        const val PREFERENCES_KEY = "checkpoints_v1"
        const val DELETED_SESSIONS_KEY = "deleted_sessions_v1"
        const val DELETED_CHAT_SESSION_TOMBSTONE_MAX_ENTRIES = 64
        // 28 days expressed in milliseconds, twice the 14-day checkpoint limit passed in save.
        const val DELETED_CHAT_SESSION_TOMBSTONE_MAX_AGE_MS = 28L * 24 * 60 * 60 * 1000
    }
}
