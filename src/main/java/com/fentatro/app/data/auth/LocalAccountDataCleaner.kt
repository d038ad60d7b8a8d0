/*
 * Wipes account-bound data kept on the device, either partly when credentials change or fully
 * through clear(). Both public methods take the same mutex, switch to the IO dispatcher without
 * cancellation, build an ordered list of suspend steps and pass it to runAccountCleanupSteps,
 * whose Result<Unit> they return. The steps share this object's injected stores, repositories and
 * HTTP clients. Pending chat attachments are retired by first handing their memory-file ownership
 * to the memory repository and only then removing the drafts.
 */
package com.fentatro.app.data.auth

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import com.fentatro.app.data.agent.BackendAgentRepository
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.chat.ChatResponseProgressStore
import com.fentatro.app.data.chat.PendingChatAttachmentState
import com.fentatro.app.data.chat.PendingChatAttachmentStore
import com.fentatro.app.data.chat.attachments
import com.fentatro.app.data.chat.pendingChatAttachmentDraftsForAccounts
import com.fentatro.app.data.chat.PendingLocalChatDocumentStore
import com.fentatro.app.data.chat.documentUris
import com.fentatro.app.data.chat.entities.AppDatabase
import com.fentatro.app.data.media.MediaTrashCleanupController
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.memory.PendingMemoryFileOwnerHint
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.projects.ProjectUriPermissionManager
import com.fentatro.app.data.weather.WeatherRepository
import com.fentatro.app.domain.brief.AccountScopedWorkCanceller
import com.fentatro.app.domain.health.HealthConnectService
import com.fentatro.app.push.PushRegistrationManager
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.URI
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * As a singleton, every caller shares one instance and so one cleanup mutex.
 */
@Singleton
class LocalAccountDataCleaner @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val database: AppDatabase,
    internal val appPreferences: AppPreferences,
    internal val chatRepository: Lazy<ChatRepository>,
    internal val chatResponseProgressStore: ChatResponseProgressStore,
    internal val pendingChatAttachmentStore: PendingChatAttachmentStore,
    internal val pendingLocalChatDocumentStore: PendingLocalChatDocumentStore,
    internal val memoryRepository: MemoryRepository,
    internal val backendAgentRepository: BackendAgentRepository,
    internal val weatherRepository: WeatherRepository,
    internal val healthConnectService: HealthConnectService,
    internal val projectUriPermissionManager: ProjectUriPermissionManager,
    internal val accountScopedWorkCanceller: AccountScopedWorkCanceller,
    internal val mediaTrashCleanupController: MediaTrashCleanupController,
    internal val pushRegistrationManager: PushRegistrationManager,
    internal val tokenStore: TokenStore,
    internal val accountDataMutationGate: AccountDataMutationGate,
    internal val apiOkHttp: OkHttpClient,
    @Named("imageOkHttp") internal val imageOkHttp: Provider<OkHttpClient>,
    @Named("weatherOkHttp") internal val publicOkHttp: OkHttpClient
) {
    /**
     * Both entry points share this lock, so a credential-change cleanup and a full clear never run
     * at the same time; the lock is not reentrant, so a step that called back into either method
     * would suspend forever.
     */
    private val cleanupMutex = Mutex()

    // Runs the credential-change cleanup steps under the cleanup lock, without cancellation.
    suspend fun prepareForCredentialChange(): Result<Unit> = cleanupMutex.withLock {
        // NonCancellable lets the step list run to its end even if the caller's coroutine is
        // cancelled, and IO suits the file, database and preference work done by the steps.
        withContext(NonCancellable + Dispatchers.IO) {
            // Runs a subset of clear(): tokens, network state, caches, files, preferences and
            // cookies are left untouched.
            runAccountCleanupSteps(
                listOf<suspend () -> Unit>(
                    { retirePendingChatAttachments() },
                    { retirePendingLocalChatDocuments() },
                    { clearChatResponseProgress() },
                    { clearChatLocal() },
                    { clearBackendAgentLocal() },
                    { clearUserDataSettings() },
                    { clearMemoryAccountState() },
                    { releaseProjectUriPermissions() }
                )
            )
        }
    }

    /**
     * Full wipe, built as a mutable list so that loops over the preference, file and cache entry
     * lists can append one step per entry.
     */
    suspend fun clear(): Result<Unit> = cleanupMutex.withLock {
        withContext(NonCancellable + Dispatchers.IO) {
            val steps = mutableListOf<suspend () -> Unit>()
            // In this list, background work, media trash cleanup and network calls are cancelled
            // and the data gate is invalidated before any stored data is removed.
            steps += { cancelAccountScopedWork() }
            steps += { cancelMediaTrashCleanup() }
            steps += { cancelNetworkCalls() }
            steps += { invalidateAccountDataGate() }
            steps += { disableLocalPushRegistration() }
            steps += { deleteLogoutFirebaseToken() }
            steps += { tokenStore.clear() }
            steps += { retirePendingChatAttachments() }
            steps += { retirePendingLocalChatDocuments() }
            steps += { clearChatResponseProgress() }
            steps += { clearChatLocal() }
            steps += { clearMemoryAccountState() }
            steps += { clearBackendAgentLocal() }
            steps += { clearWeatherCache() }
            steps += { disconnectHealthConnect() }
            steps += { clearUserDataSettings() }
            steps += { releaseProjectUriPermissions() }
            steps += { clearDatabaseTables() }
            steps += { cancelNotifications() }
            steps += { clearNotificationFeed() }
            steps += { clearImageCaches() }
            steps += { resetAnalyticsIdentity() }
            // evictAll on a connection pool closes its idle pooled connections, and
            // cache?.evictAll skips a client that has no cache.
            steps += { apiOkHttp.connectionPool.evictAll() }
            steps += { apiOkHttp.cache?.evictAll() }
            // The image client is fetched through its Provider only when this step runs.
            steps += { imageOkHttp.get().cache?.evictAll() }
            steps += { publicOkHttp.connectionPool.evictAll() }
            accountScopedSharedPreferences.forEach { name ->
                steps += { clearAccountPreferences(name) }
            }
            // Empties each directory but keeps the directory itself; a missing directory counts as
            // cleared.
            accountScopedFileDirectories.forEach { relativeDirectory ->
                steps += { clearAccountFiles(relativeDirectory) }
            }
            // Deletes only the contents of both chat_pdfs folders; listFiles returns null for a
            // missing folder, so that folder is skipped.
            steps += {
                listOf(File(context.filesDir, "chat_pdfs"), File(context.cacheDir, "chat_pdfs"))
                    .forEach { directory -> directory.listFiles()?.forEach { it.deleteRecursively() } }
            }
            // A directory entry is emptied but kept, a file is deleted; a path that never existed
            // passes.
            accountScopedCacheEntries.forEach { relativePath ->
                steps += { clearAccountCacheEntry(relativePath) }
            }
            // removeAllCookies is given no callback, and flush then writes the cookie store's
            // state to storage.
            steps += {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            }
            runAccountCleanupSteps(steps)
        }
    }

    /**
     * Each check throws IllegalStateException when a memory repository call returns false, so
     * drafts are removed only after all three handovers succeed.
     */
    internal suspend fun retirePendingChatAttachments() {
        val knownAccountHashes = memoryRepository.knownOwnerAccountHashes()
        // Narrows every stored draft to those matched against the memory repository's known owner
        // account hashes.
        val scopedDrafts = pendingChatAttachmentDraftsForAccounts(
            pendingChatAttachmentStore.all(),
            knownAccountHashes
        )
        // Each attachment of a Ready draft becomes one hint pairing its memory file id with the
        // draft's account hash, so a Ready draft with two attachments yields two hints.
        val readyAttachmentOwners = scopedDrafts
            .filter { draft -> draft.state == PendingChatAttachmentState.Ready }
            .flatMap { draft ->
                draft.attachments().map { attachment ->
                    PendingMemoryFileOwnerHint(
                        attachment.memoryFileId,
                        draft.accountHash
                    )
                }
            }
        check(memoryRepository.registerPendingFileDeletionsForLogout(readyAttachmentOwners)) {
            "Unable to preserve pending attachment cleanup"
        }

        // Built the same way from InFlight drafts; drafts in any other state add no hints here but
        // are still removed below.
        val inFlightOwners = scopedDrafts
            .filter { draft -> draft.state == PendingChatAttachmentState.InFlight }
            .flatMap { draft ->
                draft.attachments().map { attachment ->
                    PendingMemoryFileOwnerHint(
                        attachment.memoryFileId,
                        draft.accountHash
                    )
                }
            }
        check(memoryRepository.releasePendingAttachmentFilesForLogout(inFlightOwners)) {
            "Unable to transfer accepted attachment cleanup"
        }
        check(memoryRepository.reconcilePendingAttachmentDraftFilesForLogout(knownAccountHashes)) {
            "Unable to preserve staged attachment cleanup"
        }
        // Stops at the first draft removeIfMatches rejects, leaving that draft and later ones in
        // the store.
        scopedDrafts.forEach { draft ->
            check(pendingChatAttachmentStore.removeIfMatches(draft)) {
                "Unable to clear pending attachment drafts"
            }
        }
    }

    /**
     * For each stored document URI it makes two separate attempts, each wrapped in runCatching:
     * delete the local copy, then release a content grant. A malformed URI, a non-file URI passed
     * to File or a grant that is not held throws inside its own block and does not stop the other
     * URIs.
     */
    internal fun retirePendingLocalChatDocuments() {
        // Canonical paths resolve symbolic links and "..", so a URI ending in chat_images/../x
        // resolves outside this folder and is left alone.
        val documentDirectory = File(context.filesDir, "chat_images").canonicalFile
        pendingLocalChatDocumentStore.all().forEach { draft ->
            draft.documentUris().forEach { uriValue ->
                runCatching {
                    val file = File(URI(uriValue)).canonicalFile
                    // Path.startsWith compares whole name elements, so a file in a sibling folder
                    // named chat_images2 does not match chat_images; isFile skips directories.
                    if (file.isFile && file.toPath().startsWith(documentDirectory.toPath())) {
                        file.delete()
                    }
                }
                runCatching {
                    val uri = Uri.parse(uriValue)
                    // Only content URIs can carry a persisted grant; for them the read grant is
                    // released.
                    if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                        context.contentResolver.releasePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
                }
            }
        }
        // The drafts are cleared only after every URI was tried; if the store reports failure,
        // this throws.
        check(pendingLocalChatDocumentStore.clear()) {
            "Unable to clear pending local document drafts"
        }
    }
}
