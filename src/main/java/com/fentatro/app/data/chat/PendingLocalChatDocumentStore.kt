/*
 * Persists pending local chat document drafts as one JSON list under a single key in private
 * SharedPreferences, with an in-memory cache that all() fills lazily and that changes only after a
 * successful commit. Each public method is synchronized on the store. Apart from clear(), each one
 * reads the current list through all(), builds a new list with the top-level helper functions and
 * writes it back through write(). The save, replace and update methods also take a canCommit
 * check, which they ask before and after computing the new list; if it says false they return null
 * without writing.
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
class PendingLocalChatDocumentStore @Inject constructor(
    @ApplicationContext context: Context,
    private val gson: Gson
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("fentatro_pending_local_chat_documents", Context.MODE_PRIVATE)
    private val listType: Type = object : TypeToken<List<PendingLocalChatDocumentDraft>>() {}.type
    /**
     * Null means storage has not been read yet; it is set only from a decode in all() or after a
     * successful commit, so it never holds data that failed to save.
     */
    private var cachedDrafts: List<PendingLocalChatDocumentDraft>? = null

    @Synchronized
    fun all(): List<PendingLocalChatDocumentDraft> {
        // Later calls skip SharedPreferences entirely; write() and clear() keep this cache in step
        // with what they commit.
        cachedDrafts?.let { return it }
        return decodePendingLocalChatDocumentDrafts(
            gson = gson,
            raw = preferences.getString(PREFERENCES_KEY, null)
        ).also { cachedDrafts = it }
    }

    @Synchronized
    fun save(
        draft: PendingLocalChatDocumentDraft,
        transformForCommit: (PendingLocalChatDocumentDraft) -> PendingLocalChatDocumentDraft = { it },
        canCommit: () -> Boolean = { true }
    ): PendingLocalChatDocumentSaveResult? {
        // A draft that does not normalize is rejected before canCommit is asked; the transformed
        // draft is normalized again, since the transform may return something that no longer
        // normalizes.
        val normalized = normalizedPendingLocalChatDocumentDraft(draft) ?: return null
        if (!canCommit()) return null
        val committed = normalizedPendingLocalChatDocumentDraft(transformForCommit(normalized))
            ?: return null
        val existing = all()
        // Looked up before the upsert, so the result reports the stored entry with the same
        // identity, or null when the draft is new.
        val replaced = existing.firstOrNull { pendingLocalChatDocumentIdentityMatches(it, committed) }
        val updated = upsertPendingLocalChatDocumentDraft(existing, committed) ?: return null
        // Checked again after all computation, so a condition that changed while the transform ran
        // aborts without touching storage.
        if (!canCommit()) return null
        val result = PendingLocalChatDocumentSaveResult(draft = committed, replaced = replaced)
        // A failed commit yields null and leaves the cache as it was.
        return result.takeIf { write(updated) }
    }

    @Synchronized
    fun saveAll(
        drafts: List<PendingLocalChatDocumentDraft>,
        transformForCommit: (List<PendingLocalChatDocumentDraft>) -> List<PendingLocalChatDocumentDraft> = { it },
        canCommit: () -> Boolean = { true }
    ): PendingLocalChatDocumentBatchSaveResult? {
        val normalizedDrafts = drafts.map { normalizedPendingLocalChatDocumentDraft(it) }
        // A single draft that fails normalization rejects the whole batch.
        if (normalizedDrafts.any { it == null }) return null
        val normalized = normalizedDrafts
            .filterNotNull()
            .distinctBy { Triple(it.accountHash, it.route, it.localUri) }
        // Duplicate identities in the input reject the whole batch.
        if (normalized.isEmpty() || normalized.size != drafts.size) return null
        if (!canCommit()) return null
        val committedInputs = transformForCommit(normalized)
        val committedNormalized = committedInputs.map { normalizedPendingLocalChatDocumentDraft(it) }
        if (committedNormalized.any { it == null }) return null
        val committed = committedNormalized
            .filterNotNull()
            .distinctBy { Triple(it.accountHash, it.route, it.localUri) }
        // The transform must keep the count of distinct normalized drafts; if it drops or merges
        // one of three drafts, the size becomes 2 and the batch is rejected.
        if (committed.size != normalized.size || committedInputs.size != normalized.size) {
            return null
        }
        var updated = all()
        // Replaced entries are looked up in the list from before this batch, so each one is the
        // prior version of a committed draft.
        val replaced = committed.mapNotNull { draft ->
            updated.firstOrNull { pendingLocalChatDocumentIdentityMatches(it, draft) }
        }
        committed.forEach { draft ->
            upsertPendingLocalChatDocumentDraft(updated, draft)?.let { updated = it }
        }
        if (!canCommit()) return null
        val result = PendingLocalChatDocumentBatchSaveResult(drafts = committed, replaced = replaced)
        return result.takeIf { write(updated) }
    }

    @Synchronized
    fun replaceIfMatches(
        previous: PendingLocalChatDocumentDraft,
        draft: PendingLocalChatDocumentDraft,
        transformForCommit: (incoming: PendingLocalChatDocumentDraft, current: PendingLocalChatDocumentDraft) -> PendingLocalChatDocumentDraft = { incoming, _ -> incoming },
        canCommit: () -> Boolean = { true }
    ): PendingLocalChatDocumentSaveResult? {
        val existing = all()
        if (!canCommit()) return null
        // The helper gets the transform with both the incoming and the current stored draft; a
        // null from it means nothing is written.
        val replacement = replacePendingLocalChatDocumentDraftIdentity(
            existing,
            previous = previous,
            draft = draft,
            transform = transformForCommit
        ) ?: return null
        if (!canCommit()) return null
        val result = replacement.result
        return result.takeIf { write(replacement.drafts) }
    }

    @Synchronized
    fun replaceAllMatching(
        migrations: List<PendingLocalChatDocumentMigration>,
        transformForCommit: (incoming: PendingLocalChatDocumentDraft, current: PendingLocalChatDocumentDraft) -> PendingLocalChatDocumentDraft = { incoming, _ -> incoming },
        canCommit: () -> Boolean = { true }
    ): PendingLocalChatDocumentBatchSaveResult? {
        // Empty input returns null, while a batch in which no migration applies returns an empty
        // result and writes nothing.
        if (migrations.isEmpty() || !canCommit()) return null
        var updated = all()
        val replacements = mutableListOf<PendingLocalChatDocumentSaveResult>()
        // Each migration runs against the list produced by the ones before it; a rejected
        // migration is skipped and the loop continues.
        migrations.forEach { migration ->
            val replacement = replacePendingLocalChatDocumentDraftIdentity(
                updated,
                previous = migration.previous,
                draft = migration.draft,
                transform = transformForCommit
            ) ?: return@forEach
            updated = replacement.drafts
            replacements += replacement.result
        }
        if (!canCommit()) return null
        if (replacements.isEmpty()) return PendingLocalChatDocumentBatchSaveResult(emptyList(), emptyList())
        val result = PendingLocalChatDocumentBatchSaveResult(
            drafts = replacements.map { it.draft },
            replaced = replacements.mapNotNull { it.replaced }
        )
        return result.takeIf { write(updated) }
    }

    @Synchronized
    fun updateMatchingTransfer(
        route: PendingChatAttachmentRoute,
        accountHashes: Set<String>,
        localUri: String,
        queueOrder: Long,
        transform: (PendingLocalChatDocumentDraft) -> PendingLocalChatDocumentDraft,
        canCommit: () -> Boolean = { true }
    ): PendingLocalChatDocumentBatchSaveResult? {
        // Blank hashes are dropped and the URI is trimmed; if nothing usable remains, the call
        // returns null.
        val hashes = accountHashes.filter { it.isNotBlank() }.toSet()
        val uri = localUri.trim()
        if (hashes.isEmpty() || uri.isEmpty() || !canCommit()) return null
        val existing = all()
        // A draft matches by URI, or by queueOrder only when queueOrder is positive; with
        // queueOrder 0, a draft whose URI differs never matches.
        val matches = existing.filter { draft ->
            draft.accountHash in hashes &&
                draft.route == route &&
                (draft.localUri == uri || (queueOrder > 0L && draft.queueOrder == queueOrder))
        }
        if (matches.isEmpty()) return PendingLocalChatDocumentBatchSaveResult(emptyList(), emptyList())
        var updated = existing
        val committed = mutableListOf<PendingLocalChatDocumentDraft>()
        matches.forEach { draft ->
            val replacement = replacePendingLocalChatDocumentDraftIdentity(
                updated,
                previous = draft,
                draft = transform(draft)
            ) ?: return null
            updated = replacement.drafts
            committed += replacement.result.draft
        }
        if (!canCommit()) return null
        return PendingLocalChatDocumentBatchSaveResult(
            drafts = committed,
            replaced = matches
        ).takeIf { updated == existing || write(updated) }
    }

    @Synchronized
    fun claim(
        accountHashes: Set<String>,
        nowMillis: Long = System.currentTimeMillis()
    ): PendingLocalChatDocumentSnapshot {
        val existing = all()
        // Only the drafts that the snapshot lists as retired are removed from storage.
        val snapshot = pendingLocalChatDocumentSnapshot(existing, accountHashes, nowMillis)
        if (snapshot.retired.isEmpty()) return snapshot
        val retired = snapshot.retired
        // The commit result is ignored; the snapshot is returned even if the write fails, and in
        // that case the cache keeps the retired drafts.
        write(existing.filterNot { it in retired })
        return snapshot
    }

    @Synchronized
    fun removeIfMatches(draft: PendingLocalChatDocumentDraft): Boolean {
        val existing = all()
        val updated = removePendingLocalChatDocumentDraftIfMatches(existing, draft)
            ?: return false
        // An unchanged list counts as success without a write.
        return updated == existing || write(updated)
    }

    @Synchronized
    fun clear(): Boolean {
        // Clears every key in this preferences file, not only the drafts key.
        val committed = preferences.edit().clear().commit()
        if (committed) cachedDrafts = emptyList()
        return committed
    }

    private fun write(drafts: List<PendingLocalChatDocumentDraft>): Boolean {
        // Copied so that later changes to the caller's list cannot alter the cache.
        val snapshot = drafts.toList()
        val editor = preferences.edit()
        if (snapshot.isEmpty()) {
            // An empty list removes the key instead of storing an empty JSON array.
            editor.remove(PREFERENCES_KEY)
        } else {
            editor.putString(PREFERENCES_KEY, gson.toJson(snapshot, listType))
        }
        val committed = editor.commit()
        if (committed) cachedDrafts = snapshot
        return committed
    }

    private companion object {
        /**
         * Drafts saved under a different key would not be read by all().
         */
        const val PREFERENCES_KEY = "drafts_v1"
    }
}
