/*
 * Persists pending media generation jobs as a JSON array in private SharedPreferences and folds in
 * entries from an older string-set key. Every public method holds the instance lock and reads
 * through all(). That method merges and normalizes both keys, and writes back whenever the result
 * differs from what is stored. The mutating methods rebuild the list with the top-level helpers
 * and write it synchronously. Each write also drops the legacy key in the same commit.
 */
package com.fentatro.app.data.chat

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class PendingMediaGenerationStore @Inject constructor(
    @ApplicationContext context: Context,
    private val gson: Gson,
) {
    private val preferences = context.getSharedPreferences(PENDING_MEDIA_GENERATION_PREFERENCES, Context.MODE_PRIVATE)

    @Synchronized
    fun all(): List<PendingMediaGeneration> {
        // getString throws if the key holds a non-string value, so a failed read is treated as no
        // stored data.
        val storedRaw = runCatching {
            preferences.getString(PENDING_MEDIA_GENERATION_KEY, null)
        }.getOrNull()
        val stored = decodePendingMediaGenerations(gson, storedRaw)
        val hasLegacy = preferences.contains(PENDING_MEDIA_GENERATION_LEGACY_KEY)
        val legacyRaw = if (hasLegacy) {
            runCatching {
                preferences.getStringSet(PENDING_MEDIA_GENERATION_LEGACY_KEY, emptySet())?.toSet().orEmpty()
            }.getOrDefault(emptySet())
        } else {
            emptySet()
        }
        val result = mergePendingMediaGenerations(stored, decodeLegacyPendingMediaGenerations(legacyRaw))
        val encodedResult = gson.toJson(result)
        // Migrates legacy entries and rewrites the stored payload when it is not in normalized form.
        if (hasLegacy || storedRaw != encodedResult) {
            write(result)
        }
        return result
    }

    /**
     * Returns false without touching storage when the generation fails validation. The nested call
     * to all() re-enters the same monitor, which the JVM allows.
     */
    fun save(generation: PendingMediaGeneration): Boolean = synchronized(this) {
        val normalized = normalizedPendingMediaGeneration(generation) ?: return@synchronized false
        val existing = all()
        val next = upsertPendingMediaGeneration(existing, normalized)
        write(next)
    }

    @Synchronized
    fun remove(jobId: String): Boolean {
        val normalizedJobId = jobId.trim()
        if (normalizedJobId.isBlank()) return false
        val existing = all()
        val next = existing.filterNot { it.jobId == normalizedJobId }
        // An unchanged list counts as success without a second write, because all() has already
        // brought storage into normalized form.
        return next == existing || write(next)
    }

    @Synchronized
    fun markCancelledForMessage(messageId: String): Boolean {
        val existing = all()
        val next = cancelPendingMediaGenerationsForMessage(existing, messageId)
        return next == existing || write(next)
    }

    private fun write(generations: Collection<PendingMediaGeneration>): Boolean {
        val normalized = normalizePendingMediaGenerations(generations)
        val payload = gson.toJson(normalized)
        // commit() is synchronous and reports failure, so up to three attempts are made before
        // reporting false.
        repeat(PENDING_MEDIA_GENERATION_COMMIT_ATTEMPTS) {
            val committed = preferences.edit()
                .putString(PENDING_MEDIA_GENERATION_KEY, payload)
                .remove(PENDING_MEDIA_GENERATION_LEGACY_KEY)
                .commit()
            if (committed) return true
        }
        return false
    }

    private companion object {
        const val PENDING_MEDIA_GENERATION_COMMIT_ATTEMPTS = 3
    }
}
