/*
 * Keeps pending chat attachment drafts, keyed by account hash and route, as one Gson JSON string
 * in a private SharedPreferences file. Every public method locks the store instance and reads
 * through all(), which decodes the stored string once and then serves a cached list. write()
 * commits synchronously and updates the cache only after a successful commit, so the cache never
 * runs ahead of disk. The remove and rollback methods report true when nothing changed or the
 * write committed.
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
class PendingChatAttachmentStore @Inject constructor(
    @ApplicationContext context: Context,
    private val gson: Gson,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("fentatro_pending_chat_attachments", Context.MODE_PRIVATE)

    /**
     * Gson needs this token to rebuild the generic list, because a plain List class would lose the
     * draft element type at runtime.
     */
    private val listType: Type = object : TypeToken<List<PendingChatAttachmentDraft>>() {}.type
    /**
     * Null means nothing has been loaded yet. Once set, it holds the last committed contents.
     */
    private var cachedDrafts: List<PendingChatAttachmentDraft>? = null

    @Synchronized
    fun all(): List<PendingChatAttachmentDraft> {
        val cached = cachedDrafts
        if (cached != null) {
            return cached
        }
        val contents = decodePendingChatAttachmentDrafts(
            gson = gson,
            raw = preferences.getString(PREFERENCES_KEY, null),
        )
        cachedDrafts = contents
        return contents
    }

    @Synchronized
    fun save(
        draft: PendingChatAttachmentDraft,
        nowMillis: Long = System.currentTimeMillis(),
        equivalentAccountHashes: Set<String> = emptySet(),
        canCommit: () -> Boolean = { true },
    ): PendingChatAttachmentSaveResult? {
        val normalizedDraft = normalizedPendingChatAttachmentDraft(draft) ?: return null
        // The commit check runs here and again just before writing, so the caller can cancel at
        // either point. Null means nothing was written.
        if (!canCommit()) {
            return null
        }
        val contents = all()
        // For example, equivalent hashes {"a", " "} and a draft hash "b" give the scope {"a",
        // "b"}, because blank hashes are dropped.
        val accountScope = equivalentAccountHashes.filter { it.isNotBlank() }.toSet() +
            normalizedDraft.accountHash
        val matchingEntries = contents.filter {
            it.accountHash in accountScope && it.route == normalizedDraft.route
        }
        // Prefer the draft of the same account; otherwise the newest one among equivalent accounts.
        val replacedDraft = matchingEntries.firstOrNull { it.accountHash == normalizedDraft.accountHash }
            ?: matchingEntries.maxByOrNull { it.savedAtMillis }
        // The new draft goes first, and every scoped entry for the same route is dropped, so only
        // one draft for that route remains across the equivalent accounts.
        val scopedRemaining = listOf(normalizedDraft) + contents.filterNot {
            it.accountHash in accountScope && it.route == normalizedDraft.route
        }
        // The snapshot is built from the list about to be written, but it is returned only if the
        // commit succeeds.
        val scoped = pendingChatAttachmentAccountSnapshot(
            drafts = scopedRemaining,
            accountHash = normalizedDraft.accountHash,
            nowMillis = nowMillis,
        )
        if (!canCommit() || !write(scopedRemaining)) {
            return null
        }
        return PendingChatAttachmentSaveResult(
            snapshot = scoped,
            replaced = replacedDraft,
            replacedDrafts = matchingEntries,
        )
    }

    @Synchronized
    fun claimForAccount(
        accountHash: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): PendingChatAttachmentAccountSnapshot =
        pendingChatAttachmentAccountSnapshot(
            drafts = all(),
            accountHash = accountHash,
            nowMillis = nowMillis,
        )

    fun removeIfMatches(draft: PendingChatAttachmentDraft): Boolean = synchronized(this) {
        val contents = all()
        val existing = contents.firstOrNull { it.accountHash == draft.accountHash && it.route == draft.route }
            ?: return@synchronized true
        if (existing != draft) {
            return@synchronized false
        }
        write(contents.filterNot { it == existing })
    }

    @Synchronized
    fun rollbackIfMatches(
        current: PendingChatAttachmentDraft,
        restore: PendingChatAttachmentDraft?,
    ): Boolean = rollbackIfMatches(current, listOfNotNull(restore))

    @Synchronized
    fun rollbackIfMatches(
        current: PendingChatAttachmentDraft,
        restores: List<PendingChatAttachmentDraft>,
    ): Boolean {
        val contents = all()
        val remaining = rollbackPendingChatAttachmentDraftsIfMatches(contents, current, restores)
            ?: return false
        // When the rollback leaves the contents unchanged, the write is skipped and the call
        // reports success.
        return remaining == contents || write(remaining)
    }

    @Synchronized
    fun remove(accountHash: String, route: PendingChatAttachmentRoute): Boolean {
        // A blank hash fails without touching storage, whereas removeAccounts treats an empty set
        // as success.
        if (accountHash.isBlank()) {
            return false
        }
        val contents = all()
        val remaining = contents.filterNot { it.accountHash == accountHash && it.route == route }
        return remaining == contents || write(remaining)
    }

    @Synchronized
    fun removeAccounts(accountHashes: Set<String>): Boolean {
        val normalizedHashes = accountHashes.filter { it.isNotBlank() }.toSet()
        if (normalizedHashes.isEmpty()) {
            return true
        }
        val contents = all()
        val remaining = contents.filterNot { it.accountHash in normalizedHashes }
        return remaining == contents || write(remaining)
    }

    @Synchronized
    fun clear(): Boolean {
        // This clears every key in the preferences file, not only the drafts key.
        val committed = preferences.edit().clear().commit()
        if (committed) {
            cachedDrafts = emptyList()
        }
        return committed
    }

    private fun write(drafts: List<PendingChatAttachmentDraft>): Boolean {
        // The copy keeps the cached list from changing when the caller later changes the list it
        // passed in.
        val snapshot = drafts.toList()
        val editor = preferences.edit()
        if (snapshot.isEmpty()) {
            // An empty list removes the key instead of storing an empty JSON array.
            editor.remove(PREFERENCES_KEY)
        } else {
            editor.putString(PREFERENCES_KEY, gson.toJson(snapshot, listType))
        }
        val committed = editor.commit()
        if (committed) {
            cachedDrafts = snapshot
        }
        return committed
    }

    private companion object {
        const val PREFERENCES_KEY = "drafts_v2"
    }
}
