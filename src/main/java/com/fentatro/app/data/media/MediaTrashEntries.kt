package com.fentatro.app.data.media

import com.google.gson.Gson
import com.google.gson.JsonParser

private const val DEFAULT_MEDIA_TRASH_RETENTION_DAYS = 30
private const val MAX_MEDIA_TRASH_RETENTION_DAYS = 365
private const val DAY_MILLIS = 24L * 60L * 60L * 1000L

/** A missing value means the default of 30 days; others are kept within 1..365 days. */
internal fun normalizeMediaTrashRetentionDays(days: Int?): Int =
    days?.coerceIn(1, MAX_MEDIA_TRASH_RETENTION_DAYS) ?: DEFAULT_MEDIA_TRASH_RETENTION_DAYS

/**
 * The entry with its key and aliases trimmed, or null when it has no key, no URL or no valid trash
 * time. Sizes and claim times that are not positive are dropped. Fields Gson left null make the
 * entry invalid.
 */
internal fun normalizedMediaTrashEntry(entry: TrashEntry): TrashEntry? = runCatching {
    val identityKey = entry.identityKey.trim()
    if (identityKey.isEmpty() || entry.item.url.isBlank() || entry.trashedAt <= 0L) return@runCatching null
    entry.copy(
        identityKey = identityKey,
        chatAliasUrls = entry.chatAliasUrls.map { it.trim() }.filterTo(linkedSetOf()) { it.isNotEmpty() },
        sizeBytes = entry.sizeBytes?.takeIf { it > 0L },
        deletionPendingSince = entry.deletionPendingSince?.takeIf { it > 0L },
    )
}.getOrNull()

/** Valid entries, one per key (the first wins), newest first. */
internal fun normalizeMediaTrashEntries(entries: List<TrashEntry>): List<TrashEntry> =
    entries.mapNotNull(::normalizedMediaTrashEntry)
        .distinctBy { it.identityKey }
        .sortedByDescending { it.trashedAt }

/** [incoming] entries replace stored ones with the same key. */
internal fun upsertMediaTrashEntries(current: List<TrashEntry>, incoming: List<TrashEntry>): List<TrashEntry> {
    val incomingKeys = incoming.mapTo(HashSet()) { it.identityKey }
    return normalizeMediaTrashEntries(incoming + current.filterNot { it.identityKey in incomingKeys })
}

/** Reads the stored JSON array; unreadable input or entries are skipped. */
internal fun decodeMediaTrashEntries(gson: Gson, raw: String?): List<TrashEntry> {
    if (raw.isNullOrBlank()) return emptyList()
    val array = runCatching { JsonParser.parseString(raw).asJsonArray }.getOrElse { return emptyList() }
    return normalizeMediaTrashEntries(
        array.mapNotNull { element -> runCatching { gson.fromJson(element, TrashEntry::class.java) }.getOrNull() },
    )
}

/** Entries that have been in the trash for [retentionDays] days or longer at [nowMillis]. */
internal fun expiredMediaTrashEntries(entries: List<TrashEntry>, retentionDays: Int, nowMillis: Long): List<TrashEntry> {
    val retentionMillis = normalizeMediaTrashRetentionDays(retentionDays) * DAY_MILLIS
    return entries.filter { nowMillis - it.trashedAt >= retentionMillis }
}
