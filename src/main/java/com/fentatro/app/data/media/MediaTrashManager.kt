/*
 * Coordinates every change to the media trash: moving items in, restoring them, changing
 * retention, permanent deletion and expiry purges. Each operation takes an auth session snapshot,
 * then runs on the IO dispatcher under one shared mutex. Each store or repository write is wrapped
 * in tokenStore.withMatchingActiveSession, so a session that has changed since the snapshot turns
 * the write into a no-op. Both permanent-deletion paths go through deleteLocked, which claims the
 * entries, deletes them through the repository, and releases claims on items that are safe to
 * restore. It then removes only the entries whose deletion was confirmed. Chat histories touched
 * by a deletion are refreshed once the lock is released.
 */
package com.fentatro.app.data.media

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.domain.models.MediaItem
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Owns retention, restore, and deletion-pending mutations for the shared trash store. */
@Singleton
class MediaTrashManager @Inject constructor(
    internal val repository: MediaRepository,
    internal val trashStore: MediaTrashStore,
    private val chatRepository: ChatRepository,
    private val tokenStore: TokenStore,
) {
    /**
     * Shared by all mutations, so a claim, delete and remove sequence never interleaves with a
     * restore or a retention change.
     */
    private val mutationMutex = Mutex()

    suspend fun moveToTrash(items: Collection<MediaItem>): Boolean {
        // The snapshot is taken before switching threads. If the session changes before the lock
        // is acquired, the guarded block yields null, which compares unequal to true.
        val snapshot = tokenStore.currentSession()
        return withContext(Dispatchers.IO) {
            mutationMutex.withLock {
                tokenStore.withMatchingActiveSession(snapshot) {
                    repository.moveToTrash(items)
                } == true
            }
        }
    }

    suspend fun restore(identityKeys: Set<String>): MediaTrashMutationResult {
        val snapshot = tokenStore.currentSession()
        return withContext(Dispatchers.IO) {
            mutationMutex.withLock {
                // Keys are trimmed and blank ones dropped. For example, {" a ", "", "b"} becomes
                // {"a", "b"}. If the store restores only "a", the result reports "a" as restored
                // and "b" as failed.
                val requested = identityKeys.normalizedKeys()
                val restored = tokenStore.withMatchingActiveSession(snapshot) {
                    trashStore.restore(requested)
                }.orEmpty().mapTo(mutableSetOf()) { it.identityKey }
                MediaTrashMutationResult(restored, requested - restored)
            }
        }
    }

    suspend fun setRetentionDays(days: Int): Boolean {
        val snapshot = tokenStore.currentSession()
        return withContext(Dispatchers.IO) {
            mutationMutex.withLock {
                tokenStore.withMatchingActiveSession(snapshot) {
                    trashStore.setRetentionDays(days)
                } == true
            }
        }
    }

    /**
     * Binds the deletion to whichever session is current at call time.
     */
    suspend fun deletePermanently(identityKeys: Set<String>): MediaTrashMutationResult =
        deletePermanently(identityKeys, tokenStore.currentSession())

    suspend fun deletePermanently(
        identityKeys: Set<String>,
        expectedSession: AuthSessionSnapshot,
    ): MediaTrashMutationResult =
        withContext(Dispatchers.IO) {
            val result = mutationMutex.withLock {
                deleteLocked(identityKeys.normalizedKeys(), expectedSession)
            }
            // Runs after the lock is released, so history refreshes do not hold up other trash
            // mutations.
            refreshAffectedSessions(result.affectedSessionIds)
            result.mutation
        }

    suspend fun purgeExpired(nowMillis: Long = System.currentTimeMillis()): MediaTrashMutationResult =
        purgeExpired(tokenStore.currentSession(), nowMillis)

    suspend fun purgeExpired(
        expectedSession: AuthSessionSnapshot,
        nowMillis: Long = System.currentTimeMillis(),
    ): MediaTrashMutationResult =
        withContext(Dispatchers.IO) {
            val result = mutationMutex.withLock {
                // A changed session yields an empty result rather than reporting failures.
                if (!sessionStillMatches(expectedSession)) return@withLock TrashDeleteResult.EMPTY
                val entries = trashStore.current()
                // Targets the union of entries still stamped with deletionPendingSince and entries
                // expired under the current retention setting.
                val keys = entries
                    .filter { it.deletionPendingSince != null }
                    .mapTo(mutableSetOf()) { it.identityKey } +
                    expiredMediaTrashEntries(
                        entries,
                        trashStore.currentRetentionDays(),
                        nowMillis,
                    ).mapTo(mutableSetOf()) { it.identityKey }
                deleteLocked(keys, expectedSession)
            }
            refreshAffectedSessions(result.affectedSessionIds)
            result.mutation
        }

    private suspend fun deleteLocked(
        requestedKeys: Set<String>,
        expectedSession: AuthSessionSnapshot,
    ): TrashDeleteResult {
        // Returns before any store access.
        if (requestedKeys.isEmpty()) return TrashDeleteResult.EMPTY
        if (!sessionStillMatches(expectedSession)) {
            return TrashDeleteResult(
                mutation = MediaTrashMutationResult(failedItemKeys = requestedKeys),
                affectedSessionIds = emptySet(),
            )
        }
        // Requested keys that are absent from the trash are dropped. If none are left, every
        // requested key is reported failed.
        val targetKeys = trashStore.current()
            .map { it.identityKey }
            .filterTo(mutableSetOf()) { it in requestedKeys }
        if (targetKeys.isEmpty()) {
            return TrashDeleteResult(
                mutation = MediaTrashMutationResult(failedItemKeys = requestedKeys),
                affectedSessionIds = emptySet(),
            )
        }
        // The store may claim only some of the target keys, and only claimed entries go on to
        // deletion.
        val claimed = tokenStore.withMatchingActiveSession(expectedSession) {
            trashStore.claimForDeletion(targetKeys)
        }.orEmpty()
        val claimedKeys = claimed.mapTo(mutableSetOf()) { it.identityKey }
        // Claims are released under the same session guard, so after a session switch nothing is
        // cleared.
        if (claimedKeys.isEmpty() || !sessionStillMatches(expectedSession)) {
            tokenStore.withMatchingActiveSession(expectedSession) {
                trashStore.clearDeletionClaims(claimedKeys)
            }
            return TrashDeleteResult(
                mutation = MediaTrashMutationResult(failedItemKeys = requestedKeys),
                affectedSessionIds = emptySet(),
            )
        }

        // CancellationException is rethrown so coroutine cancellation still propagates. Any other
        // exception reports every requested key as failed, and the claims stay as they are.
        val deletion = try {
            repository.deleteForSession(claimed.map { it.item }, expectedSession)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return TrashDeleteResult(
                mutation = MediaTrashMutationResult(failedItemKeys = requestedKeys),
                affectedSessionIds = emptySet(),
            )
        }
        // A session change during the repository call discards the deletion outcome, so no entries
        // are removed.
        if (!sessionStillMatches(expectedSession)) {
            return TrashDeleteResult(
                mutation = MediaTrashMutationResult(failedItemKeys = requestedKeys),
                affectedSessionIds = emptySet(),
            )
        }
        // Only claimed items that the repository marks safe to restore get their claims cleared.
        val restoreKeys = deletion.safeToRestoreItemKeys.filterTo(mutableSetOf()) { it in claimedKeys }
        if (restoreKeys.isNotEmpty()) {
            tokenStore.withMatchingActiveSession(expectedSession) {
                trashStore.clearDeletionClaims(restoreKeys)
            }
        }
        val deletedUrls = deletion.deletedUrls.mapTo(mutableSetOf()) { canonicalMediaPreferenceUrl(it) }
        // An entry counts as deleted if the repository lists its key, or if it is not server-owned
        // and one of its chat alias URLs canonicalizes to a deleted URL. For example, a local
        // entry whose alias canonicalizes to a URL in deletedUrls is confirmed even though its key
        // is not listed.
        val confirmedKeys = claimed
            .filter { entry ->
                entry.identityKey in deletion.deletedItemKeys ||
                    (!entry.item.serverOwned &&
                        entry.chatAliasUrls.any { canonicalMediaPreferenceUrl(it) in deletedUrls })
            }
            .mapTo(mutableSetOf()) { it.identityKey }
        val removed = tokenStore.withMatchingActiveSession(expectedSession) {
            trashStore.removePermanently(confirmedKeys)
        }.orEmpty().mapTo(mutableSetOf()) { it.identityKey }

        // Failed keys are the requested keys minus those removed. They include unknown, unclaimed,
        // restored and unconfirmed keys.
        return TrashDeleteResult(
            mutation = MediaTrashMutationResult(removed, requestedKeys - removed),
            affectedSessionIds = deletion.affectedSessionIds,
        )
    }

    /**
     * The block yields true only when the active session matches, so a mismatch compares as false.
     */
    private suspend fun sessionStillMatches(expectedSession: AuthSessionSnapshot): Boolean =
        tokenStore.withMatchingActiveSession(expectedSession) { true } == true

    private suspend fun refreshAffectedSessions(sessionIds: Set<String>) {
        // Ids prefixed "local-" are skipped. Each refresh runs inside runCatching, so one failure
        // does not stop the remaining refreshes.
        sessionIds
            .filterNot { it.startsWith("local-") }
            .forEach { sessionId ->
                runCatching { chatRepository.refreshSessionHistory(sessionId) }
            }
    }

    /**
     * Pairs the caller-facing result with the chat sessions that need refreshing.
     */
    private data class TrashDeleteResult(
        val mutation: MediaTrashMutationResult,
        val affectedSessionIds: Set<String>,
    ) {
        companion object {
            /**
             * Shared result for operations that affected nothing.
             */
            val EMPTY = TrashDeleteResult(MediaTrashMutationResult(), emptySet())
        }
    }

    private fun Set<String>.normalizedKeys(): Set<String> =
        mapTo(mutableSetOf()) { it.trim() }.filterTo(mutableSetOf()) { it.isNotEmpty() }
}
