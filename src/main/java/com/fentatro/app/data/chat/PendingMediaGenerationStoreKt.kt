/*
 * Top-level helpers that validate, deduplicate, merge and decode pending media generation records
 * for the store. normalizedPendingMediaGeneration is the single gate for every record. Each list
 * helper passes its entries through it, keeps the newest entry per job id and sorts the result
 * newest first. Every returned list is therefore in the same canonical form the store writes. The
 * decoders turn the JSON array and the legacy pipe-separated strings into records, and they drop
 * malformed input instead of throwing.
 */
@file:JvmName("PendingMediaGenerationStoreKt")

package com.fentatro.app.data.chat

import com.google.gson.Gson
import com.google.gson.JsonParser

internal const val PENDING_MEDIA_GENERATION_PREFERENCES = "fentatro_pending_gen"

internal const val PENDING_MEDIA_GENERATION_KEY = "pending_v2"

internal const val PENDING_MEDIA_GENERATION_LEGACY_KEY = "pending_v1"

/**
 * One day in milliseconds: 24 × 60 × 60,000 = 86,400,000.
 */
internal const val PENDING_MEDIA_GENERATION_MAX_AGE_MILLIS = 24L * 60L * 60_000L

/**
 * The outer runCatching turns any exception, such as a null field left by Gson, into a rejected
 * record.
 */
internal fun normalizedPendingMediaGeneration(generation: PendingMediaGeneration?): PendingMediaGeneration? = runCatching {
    if (generation == null) return@runCatching null
    val normalizedJobId = generation.jobId.trim()
    val normalizedMessageId = generation.messageId.trim()
    // Media type is matched case-insensitively, so " VIDEO " becomes "Video" and any other type
    // rejects the record.
    val normalizedMediaType = when (generation.mediaType.trim().lowercase()) {
        "image" -> "Image"
        "video" -> "Video"
        else -> return@runCatching null
    }
    if (
        normalizedJobId.isBlank() ||
        normalizedMessageId.isBlank() ||
        generation.startedAtMillis <= 0L
    ) {
        return@runCatching null
    }
    // Gson can leave a non-null Kotlin field null when the JSON lacks it, so a failing trim falls
    // back to an empty hash.
    val normalizedAccountHash = runCatching { generation.accountHash.trim() }.getOrDefault("")
    generation.copy(
        jobId = normalizedJobId,
        messageId = normalizedMessageId,
        mediaType = normalizedMediaType,
        accountHash = normalizedAccountHash,
    )
}.getOrNull()

internal fun normalizePendingMediaGenerations(generations: Collection<PendingMediaGeneration>): List<PendingMediaGeneration> =
    generations.mapNotNull { normalizedPendingMediaGeneration(it) }
        .groupBy { it.jobId }
        .mapNotNull { (_, generations) -> generations.maxByOrNull { it.startedAtMillis } }
        .sortedByDescending { it.startedAtMillis }

internal fun isPendingMediaGenerationWithinMaxAge(
    generation: PendingMediaGeneration,
    nowMillis: Long,
    maxAgeMillis: Long = PENDING_MEDIA_GENERATION_MAX_AGE_MILLIS,
): Boolean {
    val normalized = normalizedPendingMediaGeneration(generation) ?: return false
    // With now = 100,000,000 and the default age, the window is 13,600,000..100,000,000. Start
    // times in the future are rejected as well, and a negative age acts as zero.
    val oldestAllowedMillis = nowMillis - maxAgeMillis.coerceAtLeast(0L)
    return normalized.startedAtMillis in oldestAllowedMillis..nowMillis
}

internal fun upsertPendingMediaGeneration(
    generations: Collection<PendingMediaGeneration>,
    generation: PendingMediaGeneration,
): List<PendingMediaGeneration> {
    // An invalid new entry leaves the existing list unchanged apart from normalization.
    val normalizedGeneration = normalizedPendingMediaGeneration(generation)
        ?: return normalizePendingMediaGenerations(generations)
    // Same-id entries are filtered out first, so the new entry replaces them even if its
    // startedAtMillis is older than theirs.
    return normalizePendingMediaGenerations(
        listOf(normalizedGeneration) + generations.filterNot { runCatching { it.jobId.trim() == normalizedGeneration.jobId }.getOrDefault(false) },
    )
}

internal fun cancelPendingMediaGenerationsForMessage(
    generations: Collection<PendingMediaGeneration>,
    messageId: String,
): List<PendingMediaGeneration> {
    val normalizedMessageId = messageId.trim()
    if (normalizedMessageId.isBlank()) return normalizePendingMediaGenerations(generations)
    return normalizePendingMediaGenerations(
        generations.map { generation ->
            if (generation.messageId.trim() == normalizedMessageId) {
                // Matching entries are kept and only flagged, so callers still see them with
                // cancelled set.
                generation.copy(cancelled = true)
            } else {
                generation
            }
        },
    )
}

internal fun decodePendingMediaGenerations(
    gson: Gson,
    raw: String?,
): List<PendingMediaGeneration> {
    if (raw.isNullOrBlank()) return emptyList()
    // Unparseable JSON or a non-array root yields an empty list.
    val root = runCatching { JsonParser.parseString(raw) }.getOrNull()
        ?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?: return emptyList()
    return normalizePendingMediaGenerations(
        root.mapNotNull { element ->
            runCatching {
                // Each element is decoded on its own, so a malformed object drops only itself.
                normalizedPendingMediaGeneration(gson.fromJson(element.asJsonObject, PendingMediaGeneration::class.java))
            }.getOrNull()
        },
    )
}

// Legacy entries are pipe-separated: jobId|messageId|mediaType|startedAtMillis[|privateSession].
internal fun decodeLegacyPendingMediaGeneration(raw: String?): PendingMediaGeneration? = runCatching {
    val parts = raw?.split('|') ?: return@runCatching null
    if (parts.size < 4) return@runCatching null
    // A missing fifth field, or any value other than exactly "true" or "false", makes the entry
    // private. For example, "j|m|image|5" gives privateSession = true.
    val privateSession = parts.getOrNull(4)?.trim()?.toBooleanStrictOrNull() ?: true
    normalizedPendingMediaGeneration(
        PendingMediaGeneration(
            jobId = parts[0],
            messageId = parts[1],
            mediaType = parts[2],
            startedAtMillis = parts[3].trim().toLongOrNull() ?: return@runCatching null,
            privateSession = privateSession,
        ),
    )
}.getOrNull()

internal fun decodeLegacyPendingMediaGenerations(
    rawEntries: Collection<String>,
): List<PendingMediaGeneration> = normalizePendingMediaGenerations(
    rawEntries.mapNotNull(::decodeLegacyPendingMediaGeneration),
)

internal fun mergePendingMediaGenerations(
    current: Collection<PendingMediaGeneration>,
    legacy: Collection<PendingMediaGeneration>,
): List<PendingMediaGeneration> = normalizePendingMediaGenerations(current + legacy)
