package com.fentatro.app.ui.media

import com.fentatro.app.data.media.MediaLocalState
import com.fentatro.app.data.media.TrashEntry
import com.fentatro.app.domain.models.MediaItem

// region Ui state
data class MediaGalleryUiState(
    val items: List<MediaItem> = emptyList(),
    val sourceCount: Int = 0,
    val nextOffset: Int = 0,
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val loadingUploaded: Boolean = false,
    val uploadedLoaded: Boolean = false,
    val endReached: Boolean = false,
    val generatedNoProgressPages: Int = 0,
    val sourceFingerprint: Int? = null,
    val error: String? = null,
    val uploadedError: String? = null,
    val deletingItemKeys: Set<String> = emptySet(),
    val deleteError: String? = null,
    val trashItems: List<MediaItem> = emptyList(),
    val trashedAtByItemKey: Map<String, Long> = emptyMap(),
    val trashedChatAliasUrls: Set<String> = emptySet(),
    val trashRetentionDays: Int = 30,
    val trashKnownSizeBytes: Long = 0L,
    val trashUnknownSizeCount: Int = 0,
    val trashDeletionPendingItemKeys: Set<String> = emptySet(),
    val retentionCleanupActive: Boolean = false,
    val section: MediaSection = MediaSection.Generated,
    val query: String = "",
    val sort: MediaSort = MediaSort.Newest,
    val favoritesOnly: Boolean = false,
    val modelFilter: String? = null,
    val styleFilter: String? = null,
    val collectionFilter: String? = null,
    val favoriteUrls: Set<String> = emptySet(),
    val pinnedUrls: Set<String> = emptySet(),
    val customTitles: Map<String, String> = emptyMap(),
    val collections: Map<String, String> = emptyMap(),
)
// endregion

/**
 * Takes favourites, pins, titles and collections from the local store.
 */
internal fun MediaGalleryUiState.withLocal(local: MediaLocalState): MediaGalleryUiState = copy(
    favoriteUrls = local.favoriteUrls,
    pinnedUrls = local.pinnedUrls,
    customTitles = local.customTitles,
    collections = local.collections,
)

/**
 * Takes the trash list and its totals from the trash store entries.
 */
internal fun MediaGalleryUiState.withTrash(entries: List<TrashEntry>, retentionDays: Int): MediaGalleryUiState = copy(
    trashItems = entries.map { it.item },
    trashedAtByItemKey = entries.associate { it.identityKey to it.trashedAt },
    trashedChatAliasUrls = entries.flatMapTo(HashSet()) { it.chatAliasUrls },
    trashRetentionDays = retentionDays,
    trashKnownSizeBytes = entries.sumOf { it.sizeBytes ?: 0L },
    trashUnknownSizeCount = entries.count { it.sizeBytes == null },
    trashDeletionPendingItemKeys = entries.filter { it.deletionPendingSince != null }.mapTo(HashSet()) { it.identityKey },
)
