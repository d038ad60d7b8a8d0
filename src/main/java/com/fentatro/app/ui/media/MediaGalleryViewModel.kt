/*
 * Keeps the media gallery screen's state in one StateFlow and updates it from repository loads,
 * trash store changes and user actions. The state is first built from the repository's local state
 * and the trash store's current snapshot, so it exists before any load finishes. `init` then
 * starts a collector that copies trash entries and retention days into state, and starts the
 * generated and uploaded loads, which run at the same time. Both loads write into one shared items
 * list, deduplicated by `mediaItemIdentityKey` and with tombstoned URLs filtered out. Trash
 * actions go through `trashManager` and report failures in `deleteError`, which the UI clears
 * through `consumeDeleteError`; local metadata edits call the repository and then re-read its
 * local state.
 */
package com.fentatro.app.ui.media

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.media.MediaRepository
import com.fentatro.app.data.media.MediaTrashCleanupController
import com.fentatro.app.data.media.MediaTrashManager
import com.fentatro.app.data.media.MediaTrashStore
import com.fentatro.app.data.media.isHiddenByGalleryTombstone
import com.fentatro.app.data.media.mediaItemIdentityKey
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.domain.models.MediaSource
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

@HiltViewModel
class MediaGalleryViewModel @Inject constructor(
    private val repository: MediaRepository,
    private val trashStore: MediaTrashStore,
    private val trashManager: MediaTrashManager,
    private val trashCleanupController: MediaTrashCleanupController,
) : ViewModel() {
    private val _state = MutableStateFlow(
        MediaGalleryUiState()
            .withLocal(repository.localState())
            .withTrash(trashStore.current(), trashStore.currentRetentionDays())
    )
    val state: StateFlow<MediaGalleryUiState> = _state.asStateFlow()
    /**
     * Set before the coroutine starts, so a second `loadMore` call made before `loadingMore` is
     * written is still rejected. The `finally` block clears it after success, failure or
     * cancellation.
     */
    private var generatedPageRequestInFlight = false

    init {
        viewModelScope.launch {
            // `combine` emits once both flows have a value and again whenever either one changes,
            // so a retention change alone still reaches the state.
            trashStore.entries
                .combine(trashStore.retentionDays) { entries, retentionDays -> entries to retentionDays }
                .collectLatest { (entries, retentionDays) ->
                    _state.value = _state.value.withTrash(entries, retentionDays)
                }
        }
        loadMore()
        loadUploaded()
    }

    fun retry() {
        // Only the section survives a retry. The query, filters, errors and load flags go back to
        // the state's defaults before both loads run again.
        _state.value = MediaGalleryUiState(section = _state.value.section)
            .withLocal(repository.localState())
            .withTrash(trashStore.current(), trashStore.currentRetentionDays())
        loadMore()
        loadUploaded()
    }

    fun loadMore() {
        val current = _state.value
        // Leaves early if a request is in flight, a load is showing, or a previous load set
        // `endReached`.
        if (generatedPageRequestInFlight || current.loadingMore || current.endReached) return
        generatedPageRequestInFlight = true
        viewModelScope.launch {
            // Full-screen loading until generated media is shown, the paging indicator afterwards.
            val hasGenerated = current.items.any { it.source == MediaSource.Generated }
            _state.value = _state.value.copy(loading = !hasGenerated, loadingMore = hasGenerated, error = null)
            try {
                // After 20,000 ms a null result becomes an `IOException`, so a timeout takes the
                // same error path as any other failure and its message becomes `error`.
                val page = withTimeoutOrNull(20_000) {
                    repository.load()
                } ?: throw IOException("Сервер галереи не ответил вовремя")
                val hiddenUrls = repository.hiddenUrls()
                val latest = _state.value
                // Built from the latest state rather than `current`, because the uploaded load may
                // have changed items while this request was waiting.
                val existingIdentityKeys = latest.items.mapTo(HashSet()) { mediaItemIdentityKey(it) }
                // Existing items stay first. Page items that are tombstoned or already present are
                // dropped, and `distinctBy` removes duplicates within the page, keeping the first:
                // items [A,B] plus page [B,C,C] gives [A,B,C]. `endReached` is always set, so
                // later `loadMore` calls return early until `retry`.
                _state.value = latest.copy(
                    loading = false,
                    loadingMore = false,
                    items = (latest.items + page.items
                        .filterNot { item ->
                            item.isHiddenByGalleryTombstone(hiddenUrls) ||
                                mediaItemIdentityKey(item) in existingIdentityKeys
                        })
                        .distinctBy { mediaItemIdentityKey(it) },
                    sourceCount = page.sourceCount,
                    endReached = true,
                    nextOffset = 0,
                    sourceFingerprint = page.sourceFingerprint,
                ).withLocal(repository.localState())
            } catch (error: CancellationException) {
                // On the JVM, kotlinx.coroutines' `CancellationException` is this same class, so
                // cancellation is passed on instead of being shown as a load error.
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(loading = false, loadingMore = false, error = error.message ?: "Не удалось загрузить медиа")
            } finally {
                generatedPageRequestInFlight = false
            }
        }
    }

    fun loadUploaded(force: Boolean = false) {
        val current = _state.value
        // `&&` binds tighter than `||`: a load already showing always blocks a new one, while an
        // earlier completed load blocks only when `force` is false.
        if (current.loadingUploaded || !force && current.uploadedLoaded) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingUploaded = true, uploadedError = null)
            try {
                val uploaded = repository.loadUploaded()
                val hiddenUrls = repository.hiddenUrls()
                val visibleUploaded = uploaded.filterNot { it.isHiddenByGalleryTombstone(hiddenUrls) }
                val latest = _state.value
                // Previously loaded uploaded items are replaced by the fresh list.
                val generated = latest.items.filter { it.source != MediaSource.Uploaded }
                _state.value = latest.copy(
                    loadingUploaded = false,
                    uploadedLoaded = true,
                    uploadedError = null,
                    items = (generated + visibleUploaded).distinctBy { mediaItemIdentityKey(it) },
                ).withLocal(repository.localState())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    loadingUploaded = false,
                    uploadedLoaded = true,
                    uploadedError = error.message ?: "Не удалось загрузить загруженные медиа",
                )
            }
        }
    }

    fun setSection(section: MediaSection) {
        // Any section change clears the model, style and collection filters. `favoritesOnly` is
        // cleared only when entering Trash and is kept otherwise.
        _state.value = _state.value.copy(
            section = section,
            favoritesOnly = if (section == MediaSection.Trash) false else _state.value.favoritesOnly,
            modelFilter = null,
            styleFilter = null,
            collectionFilter = null,
        )
        // Entering Uploaded refetches even when the list is already loaded, but is still skipped
        // while a fetch is showing.
        if (section == MediaSection.Uploaded) loadUploaded(force = true)
    }

    fun setQuery(query: String) {
        _state.value = _state.value.copy(query = query)
    }

    fun setSort(sort: MediaSort) {
        _state.value = _state.value.copy(sort = sort)
    }

    fun setFavoritesOnly(enabled: Boolean) {
        _state.value = _state.value.copy(favoritesOnly = enabled)
    }

    fun setModelFilter(model: String?) {
        _state.value = _state.value.copy(modelFilter = model)
    }

    fun setStyleFilter(style: String?) {
        _state.value = _state.value.copy(styleFilter = style)
    }

    fun setCollectionFilter(collection: String?) {
        _state.value = _state.value.copy(collectionFilter = collection)
    }

    fun moveToTrash(items: Collection<MediaItem>) {
        if (items.isEmpty()) return
        viewModelScope.launch {
            // Only a false result changes state. This method does not touch the items or trash
            // fields itself.
            val published = trashManager.moveToTrash(items)
            if (!published) {
                _state.value = _state.value.copy(
                    deleteError =
                        if (items.size == 1) {
                            "Не удалось переместить файл в корзину"
                        } else {
                            "Не удалось переместить файлы в корзину"
                        },
                )
            }
        }
    }

    fun restoreFromTrash(items: Collection<MediaItem>) {
        // Duplicate items collapse to one key with insertion order kept. An empty selection does
        // nothing.
        val mediaKeys = items.mapTo(linkedSetOf()) { mediaItemIdentityKey(it) }
        if (mediaKeys.isEmpty()) return
        viewModelScope.launch {
            val result = trashManager.restore(mediaKeys)
            // The message depends on how many keys were requested, not how many failed.
            if (result.failedItemKeys.isNotEmpty()) {
                _state.value = _state.value.copy(
                    deleteError =
                        if (mediaKeys.size == 1) {
                            "Не удалось восстановить файл"
                        } else {
                            "Не удалось восстановить все файлы"
                        },
                )
            }
        }
    }

    fun deletePermanently(items: Collection<MediaItem>) {
        val requestedKeys = items.mapTo(linkedSetOf()) { mediaItemIdentityKey(it) }
        // Keys already being deleted are skipped, so repeating the action on the same item does
        // not start a second delete.
        val mediaKeys = requestedKeys
            .filterTo(linkedSetOf()) { it !in _state.value.deletingItemKeys }
        if (mediaKeys.isEmpty()) return
        // Marked before the launch, so the skip above sees these keys at once.
        _state.value = _state.value.copy(
            deletingItemKeys = _state.value.deletingItemKeys + mediaKeys,
            deleteError = null,
        )
        viewModelScope.launch {
            val result = try {
                trashManager.deletePermanently(mediaKeys)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // If the call throws, every requested key is unmarked and no item is removed.
                _state.value = _state.value.copy(
                    deletingItemKeys = _state.value.deletingItemKeys - mediaKeys,
                    deleteError =
                        if (mediaKeys.size == 1) {
                            "Не удалось удалить файл"
                        } else {
                            "Не удалось удалить выбранные файлы"
                        },
                )
                return@launch
            }
            val latest = _state.value
            val failedCount = result.failedItemKeys.size
            // Only keys that succeeded are removed from items, and every requested key is
            // unmarked. For example, with 3 requested and 1 failed, two items disappear and the
            // single-file message is shown; with 0 failed, `deleteError` becomes null.
            _state.value = latest.copy(
                items = latest.items.filterNot { mediaItemIdentityKey(it) in result.succeededItemKeys },
                deletingItemKeys = latest.deletingItemKeys - mediaKeys,
                deleteError = failedCount.takeIf { it > 0 }?.let { count ->
                    if (count == 1) "Не удалось удалить один файл" else "Не удалось удалить файлов: $count"
                },
            )
        }
    }

    fun setTrashRetentionDays(days: Int) {
        viewModelScope.launch {
            // If saving fails, the error is shown and no purge runs.
            val saved = trashManager.setRetentionDays(days)
            if (!saved) {
                _state.value = _state.value.copy(
                    deleteError = "Не удалось сохранить срок хранения",
                )
                return@launch
            }
            // The flag stays on for the whole purge. `finally` clears it even if `purgeNow` throws
            // or the coroutine is cancelled; the exception itself is not caught here.
            _state.value = _state.value.copy(retentionCleanupActive = true)
            try {
                trashCleanupController.purgeNow()
            } finally {
                _state.value = _state.value.copy(retentionCleanupActive = false)
            }
        }
    }

    fun emptyTrash() {
        // Uses the `trashItems` snapshot taken at call time. Entries already being deleted are
        // filtered out by `deletePermanently`.
        deletePermanently(_state.value.trashItems)
    }

    fun consumeDeleteError() {
        _state.value = _state.value.copy(deleteError = null)
    }

    fun toggleFavorite(items: Collection<MediaItem>) {
        val urls = items.mapTo(linkedSetOf()) { it.url }
        // If any selected URL is not a favorite, all of them become favorites; only when every URL
        // already is one are they all unset. For example, [fav, notFav] gives true. An empty
        // selection passes an empty set with false.
        repository.setFavorite(urls, urls.any { it !in _state.value.favoriteUrls })
        refreshLocal()
    }

    fun togglePinned(items: Collection<MediaItem>) {
        val urls = items.mapTo(linkedSetOf()) { it.url }
        // Same rule as favorites, applied to pinned URLs.
        repository.setPinned(urls, urls.any { it !in _state.value.pinnedUrls })
        refreshLocal()
    }

    fun rename(item: MediaItem, title: String) {
        repository.rename(item.url, title)
        refreshLocal()
    }

    fun moveToCollection(items: Collection<MediaItem>, collection: String) {
        repository.moveToCollection(items.mapTo(linkedSetOf()) { it.url }, collection)
        refreshLocal()
    }

    private fun refreshLocal() {
        // Re-reads the repository's local state after each synchronous edit, so favorites, pins,
        // titles and collections in the state match what was just written.
        _state.value = _state.value.withLocal(repository.localState())
    }
}
