/*
 * Wraps the memory API (facts, the confirmation inbox, summary, tree and files) so that each
 * request runs through `call`, which reads the current session on the IO dispatcher, passes its
 * epoch as an AuthSessionTag, and turns every exception except cancellation into a failed Result.
 * Tracked uploads follow a fixed order: beginTrackedUpload writes a staging record keyed by a
 * prefixed operation id and creates a staging directory, uploadTrackedFile marks that record
 * started and then moves it to the server's file id, and discard, abandon or deleteFileEventually
 * end the record's life. Requested deletions are retried by scheduleDeleteLoop and
 * resumePendingDeletesForActiveAccount. Those retries remove the server file, the record and the
 * local copies, in that order. The top-level helpers choose which draft records to retire or
 * release, classify whether an attachment is still visible, build upload filenames, and limit
 * local deletion to the app's chat_images directory.
 */
package com.fentatro.app.data.memory

import android.content.Context
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.CreateMemoryFactRequest
import com.fentatro.app.data.api.FileDto
import com.fentatro.app.data.api.MemoryFactDto
import com.fentatro.app.data.api.UpdateMemoryFactRequest
import com.fentatro.app.data.api.legacyEndpointFallbackAllowed
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.pendingChatRecoveryAccountHash
import com.fentatro.app.data.network.NetworkMonitor
import com.fentatro.app.domain.models.FileItem
import com.fentatro.app.domain.models.MemoryFact
import com.fentatro.app.domain.models.MemorySummary
import com.fentatro.app.domain.models.MemoryTreeNode
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.File
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref

/**
 * The user's memory on the server: facts, the inbox of facts waiting for confirmation, the summary
 * and tree, and uploaded files. Every call is tagged with the active session; without an active
 * account calls fail.
 *
 * Files uploaded from a private chat, and attachment uploads not yet sent, are recorded as owners
 * in [pendingDeletionStore] under the account's hash and a lease. An owner whose deletion is
 * requested is deleted on the server and its local copies removed, retried until it succeeds.
 */
@Singleton
class MemoryRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: ApiService,
    internal val tokenStore: TokenStore,
    internal val pendingDeletionStore: PendingMemoryFileDeletionStore,
    private val networkMonitor: NetworkMonitor,
) {
    /** Serializes changes to tracked files with the jobs that run them. */
    internal val privateMutationMutex = Mutex()
    /**
     * Jobs held here are drained and cancelled by clearAccountState while it holds
     * privateMutationMutex.
     */
    internal val privateMutationJobs = mutableSetOf<Job>()
    /**
     * With a SupervisorJob, one failed background deletion does not cancel the other deletions
     * launched here. The same scope is handed to the ownership check in uploadTrackedFile.
     */
    private val deleteScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** All active facts, newest first. */
    suspend fun load(): Result<List<MemoryFact>> = loadFacts("active")

    /**
     * A null status is passed to the API as is; the parsed facts are then ordered by
     * LoadFactsByCreatedDescending.
     */
    suspend fun loadFacts(status: String? = null): Result<List<MemoryFact>> = call { tag ->
        MemoryApiParser.facts(api.memoryFacts(status = status, session = tag))
            .sortedWith(LoadFactsByCreatedDescending())
    }

    /**
     * A response that the parser cannot turn into a fact becomes a failed Result through `error`,
     * not a null value.
     */
    suspend fun getFact(id: String): Result<MemoryFact> = call { tag ->
        MemoryApiParser.fact(api.getMemoryFact(id, tag)) ?: error("Факт не найден")
    }

    /**
     * fallbackTotal is handed to MemoryApiParser.summary unchanged.
     */
    suspend fun loadSummary(fallbackTotal: Int = 0): Result<MemorySummary> = call { tag ->
        MemoryApiParser.summary(api.memorySummary(tag), fallbackTotal)
    }

    /**
     * Reads the stored tree, while buildTree calls the separate build endpoint; both responses are
     * parsed the same way.
     */
    suspend fun loadTree(): Result<List<MemoryTreeNode>> = call { tag ->
        MemoryApiParser.tree(api.memoryTree(tag))
    }

    suspend fun buildTree(): Result<List<MemoryTreeNode>> = call { tag ->
        MemoryApiParser.tree(api.buildMemoryTree(session = tag))
    }

    /** Facts the assistant noted that the user has not confirmed yet, newest first. */
    suspend fun loadInbox(): Result<List<MemoryFact>> = call { tag ->
        MemoryApiParser.facts(api.memoryInbox(tag)).sortedWith(LoadFactsByCreatedDescending())
    }

    /**
     * Unlike loadInbox, this throws on failure, including when no account is active.
     */
    suspend fun unconfirmedFacts(): List<MemoryFact> = loadInbox().getOrThrow()

    /**
     * The API response is discarded; callers learn only whether the request succeeded.
     */
    suspend fun confirmInbox(id: String): Result<Unit> = call { tag ->
        api.confirmMemoryInbox(id, session = tag)
        // Gives the block an explicit Unit so that whatever the API call returns is dropped and
        // the result is Result<Unit>.
        Unit
    }

    /**
     * Rejects a single inbox entry by id; as with confirmInbox, only success or failure reaches
     * the caller.
     */
    suspend fun rejectInbox(id: String): Result<Unit> = call { tag ->
        api.rejectMemoryInbox(id, session = tag)
        Unit
    }

    /**
     * Acts on the whole inbox at once; the response body is ignored.
     */
    suspend fun acceptAllInbox(): Result<Unit> = call { tag ->
        api.acceptAllMemoryInbox(session = tag)
        Unit
    }

    /**
     * Clears the inbox on the server; any failure, including a missing session, comes back as a
     * failed Result.
     */
    suspend fun clearInbox(): Result<Unit> = call { tag ->
        api.clearMemoryInbox(session = tag)
        Unit
    }

    suspend fun add(fact: String, category: String): Result<MemoryFact> = call { tag ->
        val text = fact.trim()
        // Validation runs on the trimmed text, so input made only of whitespace fails with
        // IllegalArgumentException, which `call` returns as a failure. Only the trimmed text is
        // sent.
        require(text.isNotEmpty()) { "Факт не может быть пустым" }
        MemoryApiParser.fact(api.addMemoryFact(CreateMemoryFactRequest(fact = text, category = category), tag))
            ?: error("Сервер не вернул сохранённый факт")
    }

    suspend fun update(id: String, fact: String, category: String?): Result<MemoryFact> = call { tag ->
        val text = fact.trim()
        // Same rule as add: blank text never reaches the server. A null category is forwarded in
        // the request as is.
        require(text.isNotEmpty()) { "Факт не может быть пустым" }
        MemoryApiParser.fact(api.updateMemoryFact(id, UpdateMemoryFactRequest(fact = text, category = category), tag))
            ?: error("Сервер не вернул сохранённый факт")
    }

    /**
     * A failure here is only returned. Unlike deleteFileEventually, nothing is recorded for a
     * later retry.
     */
    suspend fun delete(id: String): Result<Unit> = call { tag ->
        api.deleteMemoryFact(id, tag)
    }

    /**
     * Files are ordered by their createdAt value, largest first.
     */
    suspend fun loadFiles(): Result<List<FileItem>> = call { tag ->
        MemoryApiParser.files(api.memoryFiles(tag)).sortedByDescending { it.createdAt }
    }

    /** Uploads a file to memory; the result is the file as the server reports it. */
    suspend fun uploadFile(bytes: ByteArray, filename: String, mimeType: String): Result<FileItem> = call { tag ->
        val part = MultipartBody.Part.createFormData(
            "file",
            filename.sanitizedMultipartFilename(),
            bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
        )
        // This plain upload always sends the private marker as "false" and generates a new
        // operation id on each call.
        val response = api.uploadMemoryFile(part, privateUploadPart(false), UUID.randomUUID().toString(), tag)
        // The local filename, MIME type and byte count are passed to the parser together with the
        // response.
        MemoryApiParser.uploadedFile(response, filename, mimeType, bytes.size.toLong())
            ?: error("Сервер не вернул загруженный файл")
    }

    /** The file's latest state; [cached] is kept, with the new status, when the server sends only a status. */
    suspend fun fileStatus(id: String, cached: FileItem? = null): Result<FileItem?> = call { tag ->
        val (status, file) = MemoryApiParser.fileStatus(api.memoryFileStatus(id, tag))
        // If the server sent a file, it wins. Otherwise the cached item is returned, with its
        // status replaced when a status came back. With neither a file nor a cached item, the
        // result is a successful null.
        file ?: cached?.let { current -> status?.let { current.copy(status = it) } ?: current }
    }

    /** Starts an upload from a private chat: the file is tracked until its deletion is requested. */
    suspend fun beginPrivateUpload(): Result<PrivateMemoryUploadTicket> = beginTrackedUpload(privateSession = true)

    /** Starts an attachment upload that stays tracked until the message is sent or dropped. */
    suspend fun beginPendingAttachmentUpload(): Result<PrivateMemoryUploadTicket> =
        beginTrackedUpload(privateSession = false)

    /**
     * The two public upload methods share one implementation. Whether the upload counts as private
     * was fixed by the ticket's privateSession flag when it was begun.
     */
    suspend fun uploadPrivateFile(
        ticket: PrivateMemoryUploadTicket,
        bytes: ByteArray,
        filename: String,
        mimeType: String,
        sourceUris: List<String>,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): Result<FileItem> = uploadTrackedFile(ticket, bytes, filename, mimeType, sourceUris, onProgress)

    /**
     * Same path as uploadPrivateFile; the ticket's attachmentDraftUpload record is what separates
     * a draft upload.
     */
    suspend fun uploadPendingAttachmentFile(
        ticket: PrivateMemoryUploadTicket,
        bytes: ByteArray,
        filename: String,
        mimeType: String,
        sourceUris: List<String>,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): Result<FileItem> = uploadTrackedFile(ticket, bytes, filename, mimeType, sourceUris, onProgress)

    /**
     * Releases a ticket whose upload produced no file: its record and staging directory go, and
     * an upload already sent is cancelled on the server.
     */
    suspend fun discardPrivateUpload(ticket: PrivateMemoryUploadTicket) {
        // The record is used only if it still carries this ticket's lease. A record that another
        // ticket has re-leased is left alone.
        val staging = withContext(Dispatchers.IO) {
            pendingDeletionStore.find(ticket.stagingFileId, ticket.accountHash)
        }?.takeIf { it.leaseId == ticket.leaseId }
        // Only an upload that was marked started can have reached the server, so only then is the
        // server asked to cancel it. A failed cancel does not stop the local cleanup below.
        if (staging?.uploadStarted == true) {
            runCatching { cancelUpload(ticket.operationId) }
        }
        withContext(Dispatchers.IO) {
            // The record is removed only if it is unchanged since it was read above. The staging
            // directory is then deleted through deletePrivateLocalPath, which accepts only a
            // directory directly under chat_images/private_staging.
            staging?.let { pendingDeletionStore.compareAndSet(it, null) }
            deletePrivateLocalPath(ticket.outputDirectory.toURI().toString(), File(context.filesDir, "chat_images"))
        }
    }

    /**
     * Hands a file this device uploaded over to deletion, unless another owner took it over.
     * [retainedLocalUris] are the local URIs the caller still uses; they are not deleted. With
     * [restoreOwnerFileId] a prepared replacement is rolled back first, so that file keeps them.
     * True when the deletion was requested.
     */
    suspend fun abandonPrivateFile(
        fileId: String,
        retainedLocalUris: List<String>,
        expectedAccountHash: String?,
        restoreOwnerFileId: String? = null,
        expectedLeaseId: String?,
    ): Boolean {
        // A blank expected hash counts as missing, so the owner's hash is looked up. If it still
        // cannot be found, the method returns false without touching the store.
        val accountHash = expectedAccountHash?.takeIf(String::isNotBlank)
            ?: withContext(Dispatchers.IO) { AbandonAccountHashLookup(this@MemoryRepository, fileId).lookUp() }
            ?: return false
        // Lets the helper classes hand back the deletion record they requested, separately from
        // their Boolean result.
        val requested = Ref.ObjectRef<PendingMemoryFileDeletion?>()
        val committed = withContext(Dispatchers.IO) {
            // With a restore owner, the prepared replacement is rolled back first; otherwise the
            // plain replacement update runs. Both run on IO with the same retained URIs.
            if (!restoreOwnerFileId.isNullOrBlank()) {
                AbandonRollbackReplacement(
                    this@MemoryRepository, accountHash, restoreOwnerFileId, fileId, expectedLeaseId, retainedLocalUris, requested,
                ).run()
            } else {
                AbandonReplacementUpdate(
                    this@MemoryRepository, fileId, accountHash, expectedLeaseId, retainedLocalUris, requested,
                ).run()
            }
        }
        // If no deletion record came back, the result is false even when `committed` is true, and
        // no cleanup is scheduled.
        val deletion = requested.element ?: return false
        // Local copies are cleaned up before the background server deletion starts for the same
        // file and account.
        withContext(Dispatchers.IO) { AbandonPrivateFileCopiesCleanup(this@MemoryRepository, deletion).cleanUp() }
        scheduleDeleteLoop(MemoryFileIdentity(deletion.accountHash, deletion.fileId))
        return committed
    }

    /** Moves the [retainedLocalUris] from the replaced file's cleanup to the new upload's. */
    suspend fun preparePrivateFileReplacement(
        previousFileId: String,
        newFileId: String,
        expectedLeaseId: String,
        retainedLocalUris: List<String>,
    ): Boolean {
        // Throws IllegalStateException when no account is active; this method does not catch it.
        val accountHash = activeAccountHash()
        return withContext(Dispatchers.IO) {
            pendingDeletionStore.prepareReplacement(accountHash, previousFileId, newFileId, expectedLeaseId, retainedLocalUris)
        }
    }

    /** Records a file of the active account as private, with the local copies to delete with it. */
    suspend fun trackPrivateFile(fileId: String, localUris: List<String>): Boolean {
        if (fileId.isBlank()) return false
        val accountHash = activeAccountHash()
        return withContext(Dispatchers.IO) {
            // An existing record gains the new URIs, with duplicates removed. Otherwise a new
            // record is created that is live, with deletionRequested left at its default.
            pendingDeletionStore.update(fileId, accountHash) { existing ->
                existing?.copy(localUris = (existing.localUris + localUris).distinct())
                    ?: PendingMemoryFileDeletion(
                        fileId = fileId,
                        accountHash = accountHash,
                        localUris = localUris,
                        createdAtMillis = System.currentTimeMillis(),
                    )
            }
        }
    }

    /** Stops tracking a private file; a file whose deletion was already requested stays tracked. */
    suspend fun untrackPrivateFile(fileId: String): Boolean {
        if (fileId.isBlank()) return false
        val accountHash = activeAccountHash()
        return withContext(Dispatchers.IO) {
            val existing = pendingDeletionStore.find(fileId, accountHash) ?: return@withContext true
            // A requested deletion is never dropped here. The removal also fails, returning false,
            // if the record changed after it was read.
            !existing.deletionRequested && pendingDeletionStore.compareAndSet(existing, null)
        }
    }

    /**
     * Deletes a memory file on the server. When that fails for any reason but cancellation, the
     * deletion is recorded for the active account and retried later.
     */
    suspend fun deleteFileEventually(fileId: String) {
        // requireActiveSession throws before anything is recorded when no token is present.
        if (fileId.isBlank()) return
        val session = requireActiveSession()
        val accountHash = activeAccountHash()
        // deleteRemote also counts 404 and 410 as success, so a file the server has already lost
        // ends with its record removed.
        if (deleteRemote(fileId, session)) {
            withContext(Dispatchers.IO) { pendingDeletionStore.remove(fileId, accountHash) }
            return
        }
        // The record is created if absent and otherwise kept with its URIs and lease, and in both
        // cases is marked as requested.
        withContext(Dispatchers.IO) {
            pendingDeletionStore.update(fileId, accountHash) { existing ->
                (existing ?: PendingMemoryFileDeletion(fileId = fileId, accountHash = accountHash, createdAtMillis = System.currentTimeMillis()))
                    .copy(deletionRequested = true)
            }
        }
        // Offline, nothing is launched; the record waits for flushPendingDeletesForActiveAccount.
        if (networkMonitor.isCurrentlyOnline()) scheduleDeleteLoop(MemoryFileIdentity(accountHash, fileId))
    }

    /** Retries every requested deletion of the active account. */
    suspend fun flushPendingDeletesForActiveAccount() {
        // Only requested records are passed on. With includeLiveEntries false, live tracked files
        // are never deleted by a flush.
        resumePendingDeletesForActiveAccount(
            withContext(Dispatchers.IO) { pendingDeletionStore.all() }.filter { it.deletionRequested },
            includeLiveEntries = false,
        )
    }

    /** Account hashes of the signed-in account and of every account with tracked files. */
    suspend fun knownOwnerAccountHashes(): Set<String> =
        activeAccountHashes() + withContext(Dispatchers.IO) { pendingDeletionStore.all() }.map { it.accountHash }

    /** Requests deletion of the files of sent attachments the signed-out account leaves behind. */
    suspend fun registerPendingFileDeletionsForLogout(owners: List<PendingMemoryFileOwnerHint>): Boolean =
        withContext(Dispatchers.IO) {
            // Owners with a blank file id or hash are skipped. `all` stops at the first update
            // that fails, so owners after it are not written.
            owners.filter { it.fileId.isNotBlank() && it.accountHash.isNotBlank() }.all { owner ->
                pendingDeletionStore.update(owner.fileId, owner.accountHash) { existing ->
                    (
                        existing ?: PendingMemoryFileDeletion(
                            fileId = owner.fileId,
                            accountHash = owner.accountHash,
                            createdAtMillis = System.currentTimeMillis(),
                        )
                    ).copy(
                        localUris = (existing?.localUris.orEmpty() + owner.localUris).distinct(),
                        deletionRequested = true,
                    )
                }
            }
        }

    /**
     * Releases the draft leases of attachments whose message the server already accepted; a
     * requested deletion is kept.
     */
    suspend fun releasePendingAttachmentFilesForLogout(owners: List<PendingMemoryFileOwnerHint>): Boolean =
        withContext(Dispatchers.IO) {
            // One snapshot of the store is read, and every owner is matched against it.
            val tracked = pendingDeletionStore.all()
            // A record is changed only if it still equals its snapshot, so anything modified in
            // the meantime is kept. Matching draft leases that were not requested are mapped to
            // null. A false from any update ends the loop.
            owners.all { owner ->
                pendingAttachmentDraftLeasesForLogoutRelease(tracked, owner.fileId, setOf(owner.accountHash)).all { lease ->
                    pendingDeletionStore.update(lease.fileId, lease.accountHash) { existing ->
                        if (existing == lease) pendingAttachmentLeaseAfterLogoutRelease(existing) else existing
                    }
                }
            }
        }

    /** Requests deletion of the draft uploads of [accountHashes] that no draft still holds. */
    suspend fun reconcilePendingAttachmentDraftFilesForLogout(accountHashes: Set<String>): Boolean =
        withContext(Dispatchers.IO) {
            // The empty protected list means every draft upload record of these accounts qualifies
            // for retirement.
            val tracked = pendingDeletionStore.all().filter { it.accountHash in accountHashes }
            // Records already requested count as done. The others are marked requested through
            // compareAndSet, which fails if the record changed after the read.
            pendingAttachmentDraftFilesToRetire(tracked, emptyList()).all { draft ->
                draft.deletionRequested || pendingDeletionStore.compareAndSet(draft, draft.copy(deletionRequested = true))
            }
        }

    /** Stops the tracked-file work still running for the account being signed out. */
    suspend fun clearAccountState() {
        // The set is copied and emptied under the lock, and the jobs are cancelled after it is
        // released.
        val jobs = privateMutationMutex.withLock { privateMutationJobs.toList().also { privateMutationJobs.clear() } }
        jobs.forEach { it.cancel() }
    }

    /**
     * Deletes the given files on the server while their account is signed in, and drops the
     * records and local copies of those that are gone. [includeLiveEntries] also takes records
     * whose deletion was not requested yet.
     */
    internal suspend fun resumePendingDeletesForActiveAccount(
        entries: Collection<PendingMemoryFileDeletion>,
        includeLiveEntries: Boolean,
    ) {
        // Without an access token this returns quietly, and the entries stay in the store.
        val session = tokenStore.currentSession()
        if (session.accessToken.isNullOrBlank()) return
        val claimed = withContext(Dispatchers.IO) {
            // ClaimDeletionSnapshot is given the entries, the active hashes and the live-entry
            // flag; only the entries it returns are processed.
            ClaimDeletionSnapshot(entries, activeAccountHashes(), includeLiveEntries, this@MemoryRepository)()
        }
        claimed.forEach { entry ->
            val deleted = entry.fileId.isPrivateUploadStagingFileId() || deleteRemote(entry.fileId, session)
            if (deleted) {
                withContext(Dispatchers.IO) {
                    // Local copies are deleted only when this call removed the record, meaning
                    // nothing changed it since it was claimed.
                    if (pendingDeletionStore.compareAndSet(entry, null)) deleteSafePrivateLocalCopies(entry.localUris)
                }
            }
        }
    }

    /** Deletes local copies inside the app's private files; other locations are left alone. */
    internal fun deleteSafePrivateLocalCopies(localUris: Collection<String>): Boolean =
        localUris.filter { it.isNotBlank() }.map { deletePrivateLocalPath(it, File(context.filesDir, "chat_images")) }.all { it }

    /** Retries one requested deletion in the background. */
    internal fun scheduleDeleteLoop(identity: MemoryFileIdentity): Job = deleteScope.launch {
        // The helper is invoked with the launched coroutine's scope; a null result ends the job.
        val entry = MemoryRepositoryScheduleDeleteLoop1Entry1(this@MemoryRepository, identity)(this) ?: return@launch
        // Only a record whose deletion was requested is retried. A live tracked file found here is
        // left alone.
        if (entry.deletionRequested) resumePendingDeletesForActiveAccount(listOf(entry), includeLiveEntries = false)
    }

    /**
     * Wrapped in `call`, so a missing session, the check failures below and store errors all come
     * back as a failed Result. The tag is not used.
     */
    private suspend fun beginTrackedUpload(privateSession: Boolean): Result<PrivateMemoryUploadTicket> = call {
        val accountHash = activeAccountHash()
        // The operation id appears three times: in the staging record's id, as the staging
        // directory's name, and as the upload's operation id.
        val operationId = UUID.randomUUID().toString()
        // A ticket that is not private is marked as an attachment draft. The draft retire and
        // release helpers act only on records with that flag.
        val staging = PendingMemoryFileDeletion(
            fileId = privateUploadStagingFileId(operationId),
            accountHash = accountHash,
            createdAtMillis = System.currentTimeMillis(),
            uploadOperationId = operationId,
            attachmentDraftUpload = !privateSession,
        )
        // The directory sits at chat_images/private_staging/<operationId>, which is exactly the
        // shape privateStagingDirectoryInside accepts, so discard can remove it.
        val outputDirectory = File(File(context.filesDir, "chat_images/private_staging"), operationId)
        // The directory is prepared before the record is stored; each step fails with
        // IllegalStateException.
        check(outputDirectory.isDirectory || outputDirectory.mkdirs()) { "Unable to prepare private upload" }
        check(pendingDeletionStore.put(staging)) { "Unable to record private upload" }
        // The ticket carries the staging record's lease, which later calls compare against to
        // detect that the upload was taken over.
        PrivateMemoryUploadTicket(
            operationId = operationId,
            accountHash = accountHash,
            stagingFileId = staging.fileId,
            leaseId = staging.leaseId,
            privateSession = privateSession,
            outputDirectory = outputDirectory,
        )
    }

    /**
     * Uploads under the ticket's staging record and then records the file under its server id,
     * keeping the lease. A file the record could not be moved to is deleted again.
     */
    private suspend fun uploadTrackedFile(
        ticket: PrivateMemoryUploadTicket,
        bytes: ByteArray,
        filename: String,
        mimeType: String,
        sourceUris: List<String>,
        onProgress: (Long, Long) -> Unit,
    ): Result<FileItem> = call { tag ->
        check(activeAccountHash() == ticket.accountHash) { "Account changed during upload" }
        // The staging record must still carry this ticket's lease and must not have been requested
        // for deletion. Otherwise the upload counts as cancelled before any bytes are sent.
        val staging = pendingDeletionStore.find(ticket.stagingFileId, ticket.accountHash)
            ?.takeIf { it.leaseId == ticket.leaseId && !it.deletionRequested }
            ?: error("Upload was cancelled")
        // The record is marked started before the network call, so that discardPrivateUpload knows
        // to cancel the upload on the server. The source URIs are merged in, with duplicates
        // removed.
        val started = staging.copy(uploadStarted = true, localUris = (staging.localUris + sourceUris).distinct())
        check(pendingDeletionStore.compareAndSet(staging, started)) { "Upload was cancelled" }
        // A private ticket gets a generated server filename; a draft ticket sends its sanitized
        // original name.
        val part = MultipartBody.Part.createFormData(
            "file",
            trackedAttachmentServerFilename(ticket.operationId, ticket.privateSession, filename, mimeType),
            MemoryUploadProgressRequestBody(bytes, mimeType, onProgress),
        )
        // On a definitive rejection, the record is reverted to its state before the upload
        // started, so no server cancel is attempted later. Retryable HTTP errors and other
        // exceptions leave it marked started. The error is rethrown either way.
        val response = try {
            api.uploadMemoryFile(part, privateUploadPart(ticket.privateSession), ticket.operationId, tag)
        } catch (error: HttpException) {
            if (error.isDefinitiveUploadRejection()) pendingDeletionStore.compareAndSet(started, staging)
            throw error
        }
        val item = MemoryApiParser.uploadedFile(response, filename, mimeType, bytes.size.toLong())
            ?: error("Сервер не вернул загруженный файл")
        // The promoted record moves to the server's file id, clears uploadStarted, and notes that
        // id as discovered, while keeping the lease and local URIs.
        val promoted = Ref.ObjectRef<PendingMemoryFileDeletion>()
        promoted.element = started.copy(fileId = item.id, uploadStarted = false, discoveredRemoteFileIds = listOf(item.id))
        // The ownership check is given the started record, the promoted record and deleteScope. If
        // it reports that the upload is no longer owned, the new server file is deleted and the
        // call fails.
        val owned = MemoryRepositoryUploadFileValueRemainsOwned1111(this@MemoryRepository, started, promoted)(deleteScope)
        if (!owned) {
            deleteFileEventually(item.id)
            error("Upload was cancelled")
        }
        item
    }

    /**
     * The session passed in supplies the epoch, so a deletion is tagged with the session that was
     * current when the caller read it.
     */
    private suspend fun deleteRemote(fileId: String, session: AuthSessionSnapshot): Boolean = try {
        api.deleteMemoryFile(fileId, AuthSessionTag(session.epoch))
        true
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that a cancelled deletion is not reported as a plain
        // failure.
        throw error
    } catch (error: HttpException) {
        // A file the server no longer has counts as deleted.
        error.code() == 404 || error.code() == 410
    } catch (_: Exception) {
        // Network and other errors mean the file may still exist, so the caller keeps or creates
        // the pending record.
        false
    }

    private suspend fun cancelUpload(operationId: String) {
        // Throws when no token is present; discardPrivateUpload ignores that failure.
        val session = requireActiveSession()
        api.cancelMemoryFileUpload(operationId, AuthSessionTag(session.epoch))
    }

    /**
     * The form field is always present: "true" for private uploads and otherwise "false", both
     * sent as text/plain.
     */
    private fun privateUploadPart(isPrivate: Boolean): RequestBody =
        privateMemoryUploadMarker(isPrivate) ?: "false".toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * A blank account key fails the check with IllegalStateException; otherwise the key is hashed
     * as chat drafts hash it.
     */
    private suspend fun activeAccountHash(): String =
        memoryFileAccountHash(tokenStore.currentAccountKey().also { check(it.isNotBlank()) { "No active account" } })

    /**
     * Blank keys are dropped; the linked set removes duplicate hashes and keeps the keys' order.
     */
    private suspend fun activeAccountHashes(): Set<String> =
        tokenStore.currentAccountKeys().filter { it.isNotBlank() }.mapTo(linkedSetOf(), ::memoryFileAccountHash)

    private suspend fun requireActiveSession(): AuthSessionSnapshot =
        tokenStore.currentSession().also { session ->
            if (session.accessToken.isNullOrBlank()) error("No active account")
        }

    /**
     * Runs the whole block, session read included, on IO, and reads the session afresh on each
     * call.
     */
    private suspend fun <T> call(block: suspend (AuthSessionTag) -> T): Result<T> = withContext(Dispatchers.IO) {
        try {
            val session = requireActiveSession()
            Result.success(block(AuthSessionTag(session.epoch)))
        } catch (error: CancellationException) {
            // Cancellation propagates so that callers' coroutines stop, instead of receiving a
            // failed Result.
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }
}

/** The hash memory files of an account are recorded under; the same as its chat drafts use. */
fun memoryFileAccountHash(accountKey: String): String = pendingChatRecoveryAccountHash(accountKey)

/**
 * Returns null for non-private uploads; privateUploadPart supplies the "false" body then.
 */
internal fun privateMemoryUploadMarker(isPrivate: Boolean): RequestBody? {
    return if (isPrivate) "true".toRequestBody("text/plain".toMediaTypeOrNull()) else null
}

/**
 * Blank and duplicate URIs are dropped, as are any still retained. For example, owned [a, a, b,
 * ""] with retained [b] gives [a].
 */
internal fun pendingAttachmentCleanupLocalUris(
    ownedLocalUris: Collection<String>,
    retainedLocalUris: Collection<String>,
): List<String> {
    val retained = retainedLocalUris.filterTo(mutableSetOf()) { it.isNotBlank() }
    return ownedLocalUris
        .filter { it.isNotBlank() }
        .distinct()
        .filter { it !in retained }
}

/**
 * Only draft upload records qualify. A requested record always qualifies. Any other record
 * qualifies unless its exact (hash, file id) pair is protected, or, when its hash is one of the
 * equivalent hashes, its file id is protected under any equivalent hash. With equivalent hashes
 * {h1, h2} and a protected (h1, f), the record (h2, f) is kept, while (h3, f) is retired.
 */
internal fun pendingAttachmentDraftFilesToRetire(
    tracked: Collection<PendingMemoryFileDeletion>,
    protectedFiles: Collection<PendingMemoryFileOwnerHint>,
    equivalentAccountHashes: Set<String> = emptySet(),
): List<PendingMemoryFileDeletion> {
    val protectedOwnerFileIds = protectedFiles
        .mapTo(mutableSetOf()) { it.accountHash to it.fileId }
    val protectedAccountHashes = equivalentAccountHashes
        .filterTo(mutableSetOf()) { it.isNotBlank() }
    val protectedFileIdsForEquivalentAccounts = protectedFiles
        .filter { it.accountHash in protectedAccountHashes }
        .mapNotNullTo(mutableSetOf()) { protected ->
            protected.fileId.takeIf(String::isNotBlank)
        }
    return tracked.filter { deletion ->
        deletion.attachmentDraftUpload &&
            (deletion.deletionRequested ||
                (deletion.accountHash to deletion.fileId) !in protectedOwnerFileIds &&
                (deletion.accountHash !in protectedAccountHashes ||
                    deletion.fileId !in protectedFileIdsForEquivalentAccounts))
    }
}

/**
 * Blank ids or no usable hashes give null. The result is all-or-nothing: if any match is not a
 * live draft upload, the result is null. No matches give an empty list.
 */
internal fun pendingAttachmentDraftLeasesToRelease(
    tracked: Collection<PendingMemoryFileDeletion>,
    fileId: String,
    equivalentAccountHashes: Set<String>,
): List<PendingMemoryFileDeletion>? {
    if (fileId.isBlank()) return null
    val accountHashes = equivalentAccountHashes.filterTo(mutableSetOf()) { it.isNotBlank() }
    if (accountHashes.isEmpty()) return null
    val leases = tracked.filter { it.fileId == fileId && it.accountHash in accountHashes }
    return leases.takeIf { candidates ->
        candidates.all { it.attachmentDraftUpload && !it.deletionRequested }
    }
}

/**
 * Unlike pendingAttachmentDraftLeasesToRelease, records that do not qualify are filtered out
 * rather than voiding the whole result; a blank id gives an empty list.
 */
internal fun pendingAttachmentDraftLeasesForLogoutRelease(
    tracked: Collection<PendingMemoryFileDeletion>,
    fileId: String,
    equivalentAccountHashes: Set<String>,
): List<PendingMemoryFileDeletion> {
    if (fileId.isBlank()) return emptyList()
    val accountHashes = equivalentAccountHashes.filterTo(mutableSetOf()) { it.isNotBlank() }
    return tracked.filter {
        it.fileId == fileId &&
            it.accountHash in accountHashes &&
            it.attachmentDraftUpload &&
            !it.deletionRequested
    }
}

/**
 * A requested deletion under any of the given non-blank hashes counts as a tombstone. Blank ids
 * never match.
 */
internal fun pendingAttachmentFileHasTombstone(
    tracked: Collection<PendingMemoryFileDeletion>,
    fileId: String,
    equivalentAccountHashes: Set<String>,
): Boolean {
    if (fileId.isBlank()) return false
    val accountHashes = equivalentAccountHashes.filterTo(mutableSetOf()) { it.isNotBlank() }
    return tracked.any { it.fileId == fileId && it.accountHash in accountHashes && it.deletionRequested }
}

/**
 * A null record stays null; only a live draft upload maps to null.
 */
internal fun pendingAttachmentLeaseAfterLogoutRelease(
    existing: PendingMemoryFileDeletion?,
): PendingMemoryFileDeletion? {
    return when {
        existing == null -> null
        // A requested delete is kept.
        existing.deletionRequested -> existing
        // Only attachment draft uploads are released.
        !existing.attachmentDraftUpload -> existing
        else -> null
    }
}

/**
 * When the route may fall back, even a 404 or 410 proves nothing, so the result is Indeterminate.
 * Only without a fallback do those two codes mean Missing.
 */
internal fun pendingAttachmentHttpFailureVisibility(
    statusCode: Int,
    routeFallbackAllowed: Boolean,
): PendingAttachmentVisibility {
    return when {
        routeFallbackAllowed -> PendingAttachmentVisibility.Indeterminate
        statusCode == 404 || statusCode == 410 -> PendingAttachmentVisibility.Missing
        else -> PendingAttachmentVisibility.Indeterminate
    }
}

/**
 * A blank expected id is Missing. The statuses deleted, missing, not_found and expired, matched
 * after trimming and without regard to case, are also Missing. A matching id or any other
 * non-empty status is Visible. For example, status " Ready " is Visible, while a null status with
 * a different id is Indeterminate.
 */
internal fun pendingAttachmentVisibility(
    status: String?,
    responseFileId: String?,
    expectedFileId: String,
): PendingAttachmentVisibility {
    val expectedId = expectedFileId.trim()
    if (expectedId.isEmpty()) return PendingAttachmentVisibility.Missing

    val lifecycle = status?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    if (lifecycle in setOf("deleted", "missing", "not_found", "expired")) {
        return PendingAttachmentVisibility.Missing
    }

    val hasMatchingTextIdentity = responseFileId?.trim() == expectedId
    return if (hasMatchingTextIdentity || lifecycle != null) {
        PendingAttachmentVisibility.Visible
    } else {
        PendingAttachmentVisibility.Indeterminate
    }
}

/**
 * The body is peeked rather than read, so it stays available to anyone else who reads it. At most
 * 16 KiB is buffered and decoded as UTF-8, and any failure leaves the preview empty.
 */
internal fun memoryEndpointFallbackAllowed(error: HttpException): Boolean {
    val responseBody = error.response()?.errorBody()
    val preview = runCatching {
        responseBody
            ?.source()
            ?.peek()
            ?.let { peek ->
                peek.request(MAX_MEMORY_ENDPOINT_ERROR_PEEK_BYTES)
                peek.readUtf8(
                    minOf(peek.buffer.size, MAX_MEMORY_ENDPOINT_ERROR_PEEK_BYTES),
                )
            }
    }.getOrNull().orEmpty()
    return legacyEndpointFallbackAllowed(
        statusCode = error.code(),
        errorBody = preview,
        contentType = responseBody?.contentType()?.toString(),
    )
}

/**
 * Limits the error-body preview to 16 × 1024 = 16384 bytes.
 */
private const val MAX_MEMORY_ENDPOINT_ERROR_PEEK_BYTES = 16 * 1024L

/**
 * Staging record ids start with this prefix, which marks them as local placeholders rather than
 * server file ids.
 */
private const val PRIVATE_UPLOAD_STAGING_PREFIX = "private-upload:"

internal fun privateUploadStagingFileId(operationId: String): String =
    PRIVATE_UPLOAD_STAGING_PREFIX + operationId

internal fun String.isPrivateUploadStagingFileId(): Boolean =
    startsWith(PRIVATE_UPLOAD_STAGING_PREFIX)

/**
 * The prefix test inside takeIf applies to the original string. So "private-upload:abc" gives
 * "abc", while "abc" and the bare prefix give null.
 */
internal fun String.privateUploadOperationId(): String? =
    removePrefix(PRIVATE_UPLOAD_STAGING_PREFIX)
        .takeIf { isPrivateUploadStagingFileId() && it.isNotBlank() }

private fun privateUploadServerFilename(
    operationId: String,
    originalFilename: String,
    mimeType: String,
): String {
    // The original extension is kept only if it is 1 to 8 lowercase letters or digits after
    // lowering. "Photo.JPEG" gives "jpeg", while "scan" or "a.b-c" fall back to the MIME type.
    val declaredExtension = originalFilename
        .substringAfterLast('.', missingDelimiterValue = "")
        .lowercase()
        .takeIf { it.matches(Regex("[a-z0-9]{1,8}")) }
    // With no usable extension, image/png and image/webp map to their own extensions; every other
    // type, including non-images, gets "jpg".
    val extension = declaredExtension ?: when (mimeType.lowercase()) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> "jpg"
    }
    // Private uploads get a generated name; the original name is not sent.
    return ".fentatro-private-$operationId.$extension"
}

/**
 * A private upload without a usable operation id falls back to the sanitized original name.
 */
internal fun trackedAttachmentServerFilename(
    operationId: String?,
    privateSession: Boolean,
    originalFilename: String,
    mimeType: String,
): String {
    return if (privateSession && !operationId.isNullOrBlank()) {
        privateUploadServerFilename(operationId, originalFilename, mimeType)
    } else {
        originalFilename.sanitizedMultipartFilename()
    }
}

/**
 * The explicit lists come before the range, so 408, 409, 425 and 429 count as retryable although
 * they are client errors. Any other 4xx is definitive, and 5xx codes are not. For example, 404
 * gives true and 503 gives false.
 */
internal fun HttpException.isDefinitiveUploadRejection(): Boolean = when (code()) {
    400, 413, 415, 422 -> true
    408, 409, 425, 429 -> false
    in 400..499 -> true
    else -> false
}

/**
 * Only file: URIs are accepted. Resolving to a canonical path removes ".." and symbolic links
 * before the containment test, so a path that escapes the root gives null. The target must be an
 * existing regular file, and malformed URIs also give null.
 */
internal fun privateLocalFileInside(rawUri: String, allowedRoot: File): File? =
    runCatching {
        val uri = URI(rawUri)
        if (!"file".equals(uri.scheme, ignoreCase = true)) return@runCatching null
        val file = File(uri).canonicalFile
        val root = allowedRoot.canonicalFile
        if (!file.isFile || !file.toPath().startsWith(root.toPath())) null else file
    }.getOrNull()

/** Returns the private staging directory named by [rawUri], or null for non-staging locations. */
internal fun privateStagingDirectoryInside(rawUri: String, allowedRoot: File): File? =
    runCatching {
        // The directory's parent must be exactly chat_images/private_staging, so neither the
        // staging root nor a nested directory qualifies.
        val uri = URI(rawUri)
        if (!"file".equals(uri.scheme, ignoreCase = true)) return@runCatching null
        val directory = File(uri).canonicalFile
        val expectedRoot = File(allowedRoot.canonicalFile, "private_staging").canonicalFile
        if (!directory.isDirectory || directory.parentFile != expectedRoot) {
            null
        } else {
            directory
        }
    }.getOrNull()

/**
 * Deletes the file inside [allowedRoot] or the private staging directory named by [rawUri].
 * Other locations are left intact and count as done.
 */
internal fun deletePrivateLocalPath(rawUri: String, allowedRoot: File): Boolean {
    // After the file is deleted, empty parent directories inside private_staging are removed one
    // level at a time, never the staging root itself. For example, deleting
    // private_staging/op1/a.jpg also removes op1 if it is now empty, and the walk stops at
    // private_staging.
    privateLocalFileInside(rawUri, allowedRoot)?.let { file ->
        val deleted = file.delete() || !file.exists()
        if (deleted) {
            val stagingRoot = File(allowedRoot.canonicalFile, "private_staging").canonicalFile
            var candidate = file.parentFile
            while (candidate != null && candidate != stagingRoot &&
                candidate.toPath().startsWith(stagingRoot.toPath())) {
                val remaining = candidate.list()
                if (!remaining.isNullOrEmpty() || !candidate.delete()) break
                candidate = candidate.parentFile
            }
        }
        return deleted
    }

    // A URI that is neither a contained file nor a staging directory is left alone and reported as
    // done.
    val directory = privateStagingDirectoryInside(rawUri, allowedRoot) ?: return true
    // A directory that cannot be listed is reported as not deleted.
    val children = directory.listFiles() ?: return false
    // Only plain files directly inside the directory are deleted; anything else stops the cleanup.
    for (child in children) {
        val canonicalChild = runCatching { child.canonicalFile }.getOrNull() ?: return false
        if (!canonicalChild.isFile ||
            canonicalChild.parentFile != directory ||
            (!canonicalChild.delete() && canonicalChild.exists())
        ) {
            return false
        }
    }
    // The directory itself goes last, and one that is already gone counts as deleted.
    return (directory.delete() || !directory.exists())
}

/**
 * Like runCatching, but rethrows cancellation instead of wrapping it in a Result.
 */
private inline fun <T> cancellableResult(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        Result.failure(cause)
    }

/**
 * Resolves the file item after a status change.
 *
 * The response file wins; otherwise a known file with the same [id] is used. Without either,
 * a placeholder item is made when a status is given.
 */
fun resolvedMemoryFileStatus(
    id: String,
    status: String?,
    responseFile: FileItem?,
    knownFile: FileItem?,
    nowMillis: Long = System.currentTimeMillis(),
): FileItem? {
    // A blank status counts as no status.
    val normalizedStatus = status?.trim()?.takeIf(String::isNotEmpty)
    return when {
        // When a status is given, it overrides the status of the response file.
        responseFile != null ->
            if (normalizedStatus == null || responseFile.status == normalizedStatus) {
                responseFile
            } else {
                responseFile.copy(status = normalizedStatus)
            }
        // The known file is used only if its id matches. A mismatched known file is ignored, as if
        // none had been passed.
        knownFile != null && knownFile.id == id ->
            if (normalizedStatus == null) knownFile else knownFile.copy(status = normalizedStatus)
        // A placeholder needs a status; its name is "Файл " plus the id, and its creation time is
        // nowMillis.
        normalizedStatus != null -> FileItem(
            id,
            "Файл $id",
            null,
            null,
            null,
            nowMillis,
            null,
            status = normalizedStatus,
        )
        else -> null
    }
}

/**
 * Missing fields get defaults: the category "other", the current time for a missing or unreadable
 * date, and the fact text as canonical. A fact counts as confirmed if the flag is set or its
 * status is "active", in any case.
 */
internal fun MemoryFactDto.toDomain(): MemoryFact =
    MemoryFact(
        id = id,
        fact = fact,
        category = category ?: "other",
        createdAt = createdAt?.toEpochMillis() ?: System.currentTimeMillis(),
        confirmed = confirmed || status.equals("active", ignoreCase = true),
        canonical = canonical ?: fact,
        updatedAt = updatedAt?.toEpochMillis(),
        parentId = parentId,
        depth = depth,
        confidence = confidence,
        source = source,
        sourceId = sourceId,
        status = status,
    )

/**
 * Every converted file is marked "indexed", whatever the server reported.
 */
internal fun FileDto.toDomainFile(): FileItem =
    FileItem(
        id,
        filename,
        mimeType,
        sizeBytes,
        textContent,
        createdAt?.toEpochMillis() ?: System.currentTimeMillis(),
        null,
        status = "indexed",
    )

/**
 * Strict ISO instants are tried first. Then a date and time separated by a space and without a
 * zone is read as UTC. Text that neither form parses falls back to the current time.
 */
private fun String.toEpochMillis(): Long = runCatching {
    Instant.parse(this).toEpochMilli()
}.getOrElse {
    runCatching { Instant.parse(replace(' ', 'T') + "Z").toEpochMilli() }
        .getOrDefault(System.currentTimeMillis())
}

/**
 * Quotes and line breaks are stripped so that the name cannot break the quoted filename in the
 * multipart Content-Disposition header.
 */
private fun String.sanitizedMultipartFilename(): String =
    replace("\"", "").replace("\r", "").replace("\n", "")
