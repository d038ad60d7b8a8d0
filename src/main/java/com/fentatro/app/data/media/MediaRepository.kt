/*
 * Loads, deletes and annotates media for one signed-in session. Generated and uploaded lists both
 * take the server payload through one shared loader; uploaded lists also merge chat messages and
 * stored upload records, so local items still show when the server fails. Deletion checks each
 * item against a session snapshot, sends server deletes in small batches and then re-reads the
 * server to confirm each one. Favorites, pins, titles and collections are kept in private
 * preferences with canonicalized URL keys.
 */
package com.fentatro.app.data.media

import android.content.Context
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.domain.models.MediaItem
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Singleton
class MediaRepository @Inject constructor(
    private val api: ApiService,
    private val chatDao: ChatDao,
    private val uploadedMediaStore: UploadedMediaStore,
    private val hiddenMediaStore: HiddenMediaStore,
    private val mediaTrashStore: MediaTrashStore,
    private val tokenStore: TokenStore,
    @ApplicationContext private val context: Context,
) {
    /**
     * Must stay declared before the loader below, because property initializers run in order and
     * the loader takes this scope at construction.
     */
    private val mediaRequestScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * load and loadUploaded both call through this one instance with the long-lived scope and the
     * allMedia request.
     */
    private val mediaPayloadSingleFlight = MediaPayloadSingleFlight(mediaRequestScope, api::allMedia)

    suspend fun load(): MediaPage = loadGeneratedMediaPage(
        apiBaseUrl = "https://media.example/",
        payloadLoader = mediaPayloadSingleFlight::load,
    )

    /**
     * The result starts from chat messages and stored records. Server items are merged in when
     * they arrive.
     */
    suspend fun loadUploaded(): List<MediaItem> = withContext(Dispatchers.Default) {
        val localItems = uploadedMediaItems(chatDao.getUploadedMediaMessages().map { it.toDomain() })
        val localRecords = uploadedMediaStore.records()
        val immediateItems = mergeUploadedMediaItems(localItems, localRecords)
        // Remote failures are tolerated as long as something local can be shown.
        val remoteItems = try {
            // A 20-second timeout gives null, not an exception. With local items present the
            // server part is just skipped, otherwise the IOException is raised, caught below and
            // rethrown.
            withTimeoutOrNull(20_000) { mediaPayloadSingleFlight.load() }
                ?.let { parseUploadedMediaPage(it, "https://media.example/").items }
                ?: if (immediateItems.isNotEmpty()) {
                    emptyList()
                } else {
                    throw IOException("Сервер медиатеки не ответил вовремя")
                }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the generic catch below never swallows it.
            throw cancellation
        } catch (error: Exception) {
            if (immediateItems.isNotEmpty()) emptyList() else throw error
        }
        mergeUploadedMediaItems(localItems, localRecords, remoteItems)
    }

    fun hiddenUrls(): Set<String> = hiddenMediaStore.current()

    fun hide(urls: Set<String>) {
        hiddenMediaStore.hide(urls)
    }

    /**
     * Duplicates by identity key are dropped. Missing sizes are filled from local files, and an
     * empty input counts as success without touching the trash store.
     */
    fun moveToTrash(items: Collection<MediaItem>): Boolean {
        val sizedItems = items
            .distinctBy(::mediaItemIdentityKey)
            .map { item -> item.copy(sizeBytes = item.sizeBytes ?: localMediaSizeBytes(context, item.url)) }
        if (sizedItems.isEmpty()) return true
        val storedUploads = uploadedMediaStore.records()
        return mediaTrashStore.move(
            sizedItems,
            sizedItems.associate { item ->
                mediaItemIdentityKey(item) to mediaDeletionLocalAliases(item, storedUploads)
            },
        )
    }

    suspend fun delete(items: Collection<MediaItem>): MediaDeletionResult {
        // The session is captured before any work, so every later commit is checked against this
        // snapshot.
        val expectedSession = tokenStore.currentSession()
        return deleteForSession(items, expectedSession)
    }

    /**
     * A result other than true from withMatchingActiveSession, including null, counts as not
     * committed. This keeps local state unchanged if the session changes mid-call.
     */
    internal suspend fun deleteForSession(
        items: Collection<MediaItem>,
        expectedSession: AuthSessionSnapshot,
    ): MediaDeletionResult = withContext(Dispatchers.IO) {
        val storedUploads = uploadedMediaStore.records()
        val deletedKeys = linkedSetOf<String>()
        val deletedUrls = linkedSetOf<String>()
        val indeterminateKeys = linkedSetOf<String>()
        val affectedSessionIds = linkedSetOf<String>()
        var failedCount = 0
        val serverTargets = mutableListOf<Pair<MediaItem, MediaDeletionTarget>>()
        // Hides all local aliases right away. A blank or whitespace session id is not added to the
        // affected set.
        fun recordDeleted(item: MediaItem) {
            val aliases = mediaDeletionLocalAliases(item, storedUploads)
            deletedKeys += mediaItemIdentityKey(item)
            deletedUrls += aliases
            item.sessionId?.trim()?.takeIf(String::isNotEmpty)?.let(affectedSessionIds::add)
            hiddenMediaStore.hide(aliases)
        }

        items.distinctBy(::mediaItemIdentityKey).forEach { item ->
            val target = item.serverDeletionTargetOrNull()
            when {
                // A server-owned item with no server target cannot be deleted, so it is reported
                // as indeterminate.
                target == null && item.serverOwned -> {
                    indeterminateKeys += mediaItemIdentityKey(item)
                    failedCount++
                }
                // A purely local item is committed at once if the session still matches.
                target == null -> {
                    val local = item
                    val committed = tokenStore.withMatchingActiveSession(expectedSession) {
                        recordDeleted(local)
                        true
                    }
                    if (committed != true) {
                        indeterminateKeys += mediaItemIdentityKey(local)
                        failedCount++
                    }
                }
                // Server targets are only queued when the snapshot has a token and is still the
                // active session. Nothing is marked deleted yet.
                !expectedSession.accessToken.isNullOrBlank() -> {
                    val serverTarget = target
                    val committed = tokenStore.withMatchingActiveSession(expectedSession) { true }
                    if (committed == true) serverTargets += item to serverTarget
                    else {
                        indeterminateKeys += mediaItemIdentityKey(item)
                        failedCount++
                    }
                }
                else -> {
                    indeterminateKeys += mediaItemIdentityKey(item)
                    failedCount++
                }
            }
        }
        // Equal targets are sent once. For example, five distinct targets go out as a batch of
        // three and then a batch of two, and the second batch starts only after the first has
        // fully finished. Timeouts and errors are ignored here.
        if (serverTargets.isNotEmpty()) {
            // Server deletions run three at a time; individual failures are checked by the verification below.
            serverTargets.map { it.second }.distinct().chunked(3).forEach { chunk ->
                chunk.map { target ->
                    async {
                        try {
                            withTimeoutOrNull(20_000) {
                                api.deleteMedia(
                                    target.sourceType,
                                    target.id,
                                    AuthSessionTag(expectedSession.epoch),
                                )
                            }
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (_: Exception) {}
                    }
                }.forEach { it.await() }
            }
            // Any error or a 12-second timeout gives a null payload, which leaves every queued
            // item unconfirmed.
            val verifiedPayload = try {
                withTimeoutOrNull(12_000) { api.allMediaForSession(AuthSessionTag(expectedSession.epoch)) }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                null
            }
            // An item is recorded as deleted only when the re-read shows it Absent and the session
            // still matches. When it is still Present it is also marked indeterminate. A missing
            // payload or any other presence only adds to failedCount.
            serverTargets.forEach { (item, target) ->
                val presence = verifiedPayload?.let { payload -> mediaDeletionTargetPresence(payload, target) }
                val absent = presence == MediaDeletionTargetPresence.Absent
                val committed = absent && tokenStore.withMatchingActiveSession(expectedSession) {
                    recordDeleted(item)
                    true
                } == true
                if (!committed) {
                    if (presence == MediaDeletionTargetPresence.Present) indeterminateKeys += mediaItemIdentityKey(item)
                    failedCount++
                }
            }
        }
        MediaDeletionResult(deletedUrls, deletedKeys, indeterminateKeys, affectedSessionIds, failedCount)
    }

    /**
     * URLs are canonicalized on every read, so entries stored under older URL forms still match.
     */
    fun localState(): MediaLocalState = MediaLocalState(
        favoriteUrls = canonicalMediaUrlSet(FAVORITE_MEDIA_URLS),
        pinnedUrls = canonicalMediaUrlSet(PINNED_MEDIA_URLS),
        customTitles = canonicalMediaUrlMap(CUSTOM_MEDIA_TITLES),
        collections = canonicalMediaUrlMap(MEDIA_COLLECTIONS),
    )

    fun setFavorite(urls: Set<String>, favorite: Boolean) = updateSet(FAVORITE_MEDIA_URLS, urls, favorite)

    fun setPinned(urls: Set<String>, pinned: Boolean) = updateSet(PINNED_MEDIA_URLS, urls, pinned)

    /**
     * A blank title removes the custom title.
     */
    fun rename(url: String, title: String) {
        updateMap(CUSTOM_MEDIA_TITLES, canonicalMediaPreferenceUrl(url), title.trim())
    }

    /**
     * A blank collection name removes the URLs from whatever collection they were in.
     */
    fun moveToCollection(urls: Set<String>, collection: String) {
        val trimmed = collection.trim()
        val mapped = canonicalMediaUrlMap(MEDIA_COLLECTIONS).toMutableMap()
        urls.forEach { url ->
            val canonicalUrl = canonicalMediaPreferenceUrl(url)
            if (trimmed.isBlank()) mapped.remove(canonicalUrl) else mapped[canonicalUrl] = trimmed
        }
        saveMap(MEDIA_COLLECTIONS, mapped)
    }

    /**
     * The set is copied, so the set returned by preferences is never modified.
     */
    private fun stringSet(key: String): Set<String> = mediaPreferences.getStringSet(key, emptySet()).orEmpty().toSet()

    private fun updateSet(key: String, values: Set<String>, add: Boolean) {
        // An empty input skips the write entirely.
        if (values.isEmpty()) return
        val current = canonicalMediaUrlSet(key).toMutableSet()
        val canonicalValues = values.mapTo(linkedSetOf(), ::canonicalMediaPreferenceUrl)
        // Stored and incoming URLs are both canonicalized, so removal works even when the two were
        // saved in different forms.
        if (add) current += canonicalValues else current -= canonicalValues
        mediaPreferences.edit().putStringSet(key, current).apply()
    }

    /**
     * Each entry is key, separator, value. Entries without a separator, or with an empty key
     * (index 0), are dropped.
     */
    private fun stringMap(key: String): Map<String, String> = stringSet(key).mapNotNull { entry ->
        val index = entry.indexOf(MAP_SEPARATOR)
        if (index <= 0) null else entry.substring(0, index) to entry.substring(index + MAP_SEPARATOR.length)
    }.toMap()

    /**
     * A blank value removes the key instead of storing it.
     */
    private fun updateMap(key: String, mapKey: String, value: String) {
        val values = canonicalMediaUrlMap(key).toMutableMap()
        if (value.isBlank()) values.remove(mapKey) else values[mapKey] = value
        saveMap(key, values)
    }

    private fun canonicalMediaUrlSet(key: String): Set<String> = stringSet(key).mapTo(linkedSetOf(), ::canonicalMediaPreferenceUrl)

    /**
     * If two stored keys canonicalize to the same URL, the later entry overwrites the earlier one.
     */
    private fun canonicalMediaUrlMap(key: String): Map<String, String> = stringMap(key)
        .mapKeys { (url) -> canonicalMediaPreferenceUrl(url) }

    /**
     * apply() writes asynchronously, and the write replaces the whole set for the key.
     */
    private fun saveMap(key: String, values: Map<String, String>) {
        mediaPreferences.edit()
            .putStringSet(key, values.mapTo(linkedSetOf()) { (entryKey, value) -> entryKey + MAP_SEPARATOR + value })
            .apply()
    }

    private val mediaPreferences = context.getSharedPreferences(MEDIA_PREFERENCES, Context.MODE_PRIVATE)
    private companion object {
        const val FAVORITE_MEDIA_URLS = "favorite_urls"
        const val PINNED_MEDIA_URLS = "pinned_urls"
        const val CUSTOM_MEDIA_TITLES = "custom_titles"
        const val MEDIA_COLLECTIONS = "collections"
        // This separator splits each stored map entry into its URL key and its value.
        const val MAP_SEPARATOR = "\u001F"
    }
}
