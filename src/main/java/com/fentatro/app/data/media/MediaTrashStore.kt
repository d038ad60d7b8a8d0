/*
 * Keeps the media trash list and its retention period in SharedPreferences-backed storage and
 * mirrors both into StateFlows. Each mutator runs under the store's monitor, builds a new list
 * from the current flow value and persists it as Gson JSON through writeEntries. The flow is
 * published only after that write succeeds. The observer registered in init reloads both values
 * whenever storage changes. Entries marked by claimForDeletion are skipped by restore until
 * clearDeletionClaims unmarks them, while removePermanently takes them either way.
 */
package com.fentatro.app.data.media

import android.content.Context
import com.fentatro.app.domain.models.MediaItem
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class MediaTrashStore internal constructor(
    private val persistence: MediaTrashPersistence,
    private val gson: Gson,
) {
    /**
     * Declared before the init block, so both flows already hold stored values when the observer
     * that writes them is registered.
     */
    private val _entries = MutableStateFlow(readEntries())
    private val _retentionDays = MutableStateFlow(readRetentionDays())
    val entries: StateFlow<List<TrashEntry>> = _entries.asStateFlow()
    val retentionDays: StateFlow<Int> = _retentionDays.asStateFlow()

    @Inject
    constructor(
        @ApplicationContext context: Context,
        gson: Gson,
    ) : this(SharedPreferencesMediaTrashPersistence(context), gson)

    init {
        // Fires for this store's own commits too; the reload takes the same lock as the mutators
        // so it can't interleave with one.
        persistence.observe {
            synchronized(this) {
                _entries.value = readEntries()
                _retentionDays.value = readRetentionDays()
            }
        }
    }

    fun current(): List<TrashEntry> = _entries.value

    fun currentRetentionDays(): Int = _retentionDays.value

    /**
     * Persists first and updates the flow only on success, so a failed write leaves the old value
     * visible; the normalized value is stored, not the raw argument.
     */
    fun setRetentionDays(days: Int): Boolean = synchronized(this) {
        val normalized = normalizeMediaTrashRetentionDays(days)
        if (!persistence.writeRetentionDays(normalized)) {
            return@synchronized false
        }
        _retentionDays.value = normalized
        true
    }

    @Synchronized
    fun move(
        items: Collection<MediaItem>,
        chatAliasUrlsByIdentityKey: Map<String, Set<String>> = emptyMap(),
        trashedAt: Long = System.currentTimeMillis(),
    ): Boolean {
        if (items.isEmpty()) return true
        // An item whose key computation throws or yields null, or whose entry fails normalization,
        // is dropped; the size check below then returns false without writing, so the move is
        // all-or-nothing.
        val entries = items.mapNotNull { item ->
            val identityKey = runCatching { mediaItemIdentityKey(item) }.getOrNull() ?: return@mapNotNull null
            normalizedMediaTrashEntry(
            TrashEntry(
                item = item,
                identityKey = identityKey,
                chatAliasUrls = chatAliasUrlsByIdentityKey[identityKey].orEmpty(),
                trashedAt = trashedAt,
                sizeBytes = item.sizeBytes,
            )
            )
        }
        return if (entries.size != items.size) false else moveEntries(entries)
    }

    /**
     * Any entry failing normalization rejects the whole batch; otherwise the entries are merged
     * into the current list by upsertMediaTrashEntries.
     */
    fun moveEntries(entries: Iterable<TrashEntry>): Boolean = synchronized(this) {
        val incoming = entries.toList()
        if (incoming.isEmpty()) return@synchronized true
        val normalizedEntries = incoming.mapNotNull(::normalizedMediaTrashEntry)
        if (normalizedEntries.size != incoming.size) return@synchronized false
        writeEntries(upsertMediaTrashEntries(_entries.value, normalizedEntries))
    }

    /**
     * Skips entries carrying a deletion claim.
     */
    @Synchronized
    fun restore(identityKeys: Set<String>): List<TrashEntry> =
        removeAndReturn(identityKeys, includeDeletionPending = false)

    @Synchronized
    fun removePermanently(identityKeys: Set<String>): List<TrashEntry> =
        removeAndReturn(identityKeys, includeDeletionPending = true)

    @Synchronized
    fun claimForDeletion(
        identityKeys: Set<String>,
        startedAt: Long = System.currentTimeMillis(),
    ): List<TrashEntry> {
        // Non-positive start times mark nothing.
        if (startedAt <= 0L) return emptyList()
        val normalizedKeys = normalizedIdentityKeys(identityKeys)
        if (normalizedKeys.isEmpty()) return emptyList()
        if (_entries.value.none { it.identityKey in normalizedKeys }) return emptyList()
        // Only unclaimed entries get startedAt, and existing claims keep their time. Example: with
        // keys {a, b}, a claimed at 100 and startedAt 200, b becomes 200, a stays 100, and both
        // are returned.
        val next = _entries.value.map { entry ->
            if (entry.identityKey in normalizedKeys && entry.deletionPendingSince == null) {
                entry.copy(deletionPendingSince = startedAt)
            } else {
                entry
            }
        }
        // Writes only on change; a failed write returns nothing, so callers never act on unsaved
        // claims.
        if (next != _entries.value && !writeEntries(next)) return emptyList()
        // Filters the post-write state, so earlier claims are included.
        return _entries.value.filter { it.identityKey in normalizedKeys && it.deletionPendingSince != null }
    }

    @Synchronized
    fun clearDeletionClaims(identityKeys: Set<String>): Boolean {
        val normalizedKeys = normalizedIdentityKeys(identityKeys)
        if (normalizedKeys.isEmpty()) return true
        val next = _entries.value.map { entry ->
            if (entry.identityKey in normalizedKeys && entry.deletionPendingSince != null) {
                entry.copy(deletionPendingSince = null)
            } else {
                entry
            }
        }
        if (next == _entries.value) return true
        return writeEntries(next)
    }

    @Synchronized
    fun updateSizes(sizeBytesByIdentityKey: Map<String, Long>): Boolean {
        // Keys are trimmed to match stored keys; blank keys, sizes of zero or less and keys
        // matching no entry are ignored, so {" k " to 0} returns true with no write.
        val sizesByKey = sizeBytesByIdentityKey
            .mapKeys { it.key.trim() }
            .filterKeys { it.isNotEmpty() }
            .filterValues { it > 0L }
        if (sizesByKey.isEmpty()) return true
        val next = _entries.value.map { entry ->
            val known = sizesByKey[entry.identityKey] ?: return@map entry
            entry.copy(sizeBytes = known)
        }
        return if (next == _entries.value) true else writeEntries(next)
    }

    fun clear(): Boolean = synchronized(this) {
        // Removes both keys, then resets memory to empty and 30 days directly instead of
        // re-reading.
        if (!persistence.clear()) return@synchronized false
        _entries.value = emptyList()
        _retentionDays.value = 30
        true
    }

    private fun removeAndReturn(
        identityKeys: Set<String>,
        includeDeletionPending: Boolean,
    ): List<TrashEntry> {
        val normalizedKeys = normalizedIdentityKeys(identityKeys)
        if (normalizedKeys.isEmpty()) return emptyList()
        val current = _entries.value
        val removed = current.filter {
            it.identityKey in normalizedKeys &&
                (includeDeletionPending || it.deletionPendingSince == null)
        }
        if (removed.isEmpty()) return emptyList()
        val removedKeys = removed.mapTo(hashSetOf()) { it.identityKey }
        val remaining = current.filterNot { it.identityKey in removedKeys }
        if (!writeEntries(remaining)) return emptyList()
        return removed
    }

    private fun normalizedIdentityKeys(identityKeys: Set<String>): Set<String> =
        identityKeys
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

    private fun readEntries(): List<TrashEntry> {
        return decodeMediaTrashEntries(gson, persistence.read())
    }

    private fun readRetentionDays(): Int = normalizeMediaTrashRetentionDays(persistence.readRetentionDays())

    /**
     * The only path that changes entries: the list is normalized, encoded and committed before the
     * flow is updated, so the flow never shows an unsaved list.
     */
    private fun writeEntries(next: List<TrashEntry>): Boolean {
        val normalized = normalizeMediaTrashEntries(next)
        val encoded = gson.toJson(normalized)
        if (!persistence.write(encoded)) return false
        _entries.value = normalized
        return true
    }

}
