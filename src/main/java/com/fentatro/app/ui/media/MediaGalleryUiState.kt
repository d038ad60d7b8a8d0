package com.fentatro.app.ui.media

import com.fentatro.app.domain.models.MediaItem

// region Ui state
data class MediaGalleryUiState(
    val items: List<MediaItem> = emptyList(),
    val loadedSourceCount: Int = 0,
    val loadingInitial: Boolean = true,
    val loadingMore: Boolean = false,
    val loadingUploaded: Boolean = false,
    val uploadedLoaded: Boolean = false,
    val endReached: Boolean = false,
    val generatedNoProgressPages: Int = 0,
    val lastGeneratedPageFingerprint: Int? = null,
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
    val autoCleaningTrash: Boolean = false,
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
