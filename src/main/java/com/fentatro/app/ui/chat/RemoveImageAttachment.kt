/*
 * Rebuilds an image attachment after one preview is removed. It makes a new image from the
 * remaining previews, uploads it through either the private or the pending-attachment path, and
 * swaps it into the chat state. The attachment attempt id is checked after the slow steps, so the
 * function stops early when a newer attempt has replaced this one. The committed flag decides what
 * the finally block does. Uncommitted work has its upload abandoned, its unused ticket discarded
 * and its attempt files deleted. A committed swap instead removes the stale server file and the
 * removed local images.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.pendingChatRecoveryAccountHash
import com.fentatro.app.data.memory.PrivateMemoryUploadTicket
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.removeImageAttachment(
    current: ChatAttachment,
    privateModeAtAttach: Boolean,
    attemptId: Long,
    remaining: List<ChatImagePreview>,
    localUri: String
) {
    // Captured before anything changes, so the failure cleanup in finally can work from the
    // attachment as it was before this removal.
    val oldLocalUris = imageAttachmentLocalUris(current)
    // Records files created by this attempt, such as a new collage, so they can be deleted if the
    // swap never commits.
    val attemptLocalUris = linkedSetOf<String>()
    var uploadTicket: PrivateMemoryUploadTicket? = null
    _state.value = _state.value.copy(
        uploading = true,
        attachmentUploadProgress = null,
        attachmentUploadName = "Обновляю вложения",
        error = null
    )
    var uploadedFileId: String? = null
    // Set once the replacement attachment is shown in the UI state.
    var committed = false
    try {
        val session = tokenStore.currentSession()
        if (session.accessToken.isNullOrBlank()) throw IOException("No active account")
        val accountHash = tokenStore.currentAccountKey()?.let(::pendingChatRecoveryAccountHash)
            ?: throw IOException("No active account")
        val route = pendingAttachmentRoute()
        uploadTicket = if (privateModeAtAttach) {
            memoryRepository.beginPrivateUpload().getOrThrow()
        } else {
            memoryRepository.beginPendingAttachmentUpload().getOrThrow()
        }
        // The collage is written into the ticket's output directory, so the ticket must exist
        // before this step runs.
        val payload = withContext(Dispatchers.IO) {
            // One remaining preview is sent as it is; two to four are combined into a new collage.
            remaining.singleOrNull()?.let { preparedChatImageFromLocal(it.localUri) }
                ?: combineChatImages(context, remaining, checkNotNull(uploadTicket).outputDirectory)
                    .also { attemptLocalUris += it.localUri }
        }
        // Returning here leaves committed false, so finally still releases the ticket and any
        // local files this attempt made.
        if (attemptId != attachmentAttemptId) return
        val filename = File(URI(payload.localUri)).name
        val bytes = withContext(Dispatchers.IO) { preparedChatImageBytes(payload) }
        if (attemptId != attachmentAttemptId) return
        // distinct drops the payload URI when it equals one of the remaining preview URIs, as it
        // can in the single-preview case.
        val sourceUris = (remaining.map { it.localUri } + payload.localUri).distinct()
        val onProgress: (Long, Long) -> Unit = { progressed, total ->
            updateAttachmentProgress(attemptId, attachmentTransferPercent(progressed, total))
        }
        val uploaded = (if (privateModeAtAttach) {
            memoryRepository.uploadPrivateFile(checkNotNull(uploadTicket), bytes, filename, payload.mimeType, sourceUris, onProgress)
        } else {
            memoryRepository.uploadPendingAttachmentFile(checkNotNull(uploadTicket), bytes, filename, payload.mimeType, sourceUris, onProgress)
        }).getOrThrow()
        uploadedFileId = uploaded.id
        if (attemptId != attachmentAttemptId) return
        // The old server file is marked stale only when the upload returned a different id. If the
        // ids match, nothing is deleted.
        val staleFileToDelete = current.memoryFileId?.takeUnless { it == uploaded.id }
        // In private mode the old file's cleanup is handed over to the new upload before it is replaced.
        val replacementPrepared = if (staleFileToDelete != null && privateModeAtAttach) {
            memoryRepository.preparePrivateFileReplacement(staleFileToDelete, uploaded.id, checkNotNull(uploadTicket).leaseId, sourceUris)
        } else {
            true
        }
        if (!replacementPrepared) throw IOException("Unable to transfer private attachment cleanup")
        val replacementAttachment = ChatAttachment(
            uploaded.filename.ifBlank { filename },
            null,
            uploaded.id,
            true,
            localImageUri = payload.localUri,
            imagePreviews = remaining
        )
        if (!privateModeAtAttach) {
            // In non-private mode the draft with the replaced attachment is saved before the state
            // changes. If saving fails, the exception leaves committed false and the new upload is
            // abandoned.
            val persisted = persistReadyAttachmentDraft(
                accountHash,
                route,
                _state.value.withAttachmentReplaced(current, replacementAttachment).composerAttachments(),
                attemptId,
                session
            )
            if (!persisted) throw IOException("Unable to persist attachment draft")
        }
        _state.value = _state.value.withAttachmentReplaced(current, replacementAttachment)
        // From this point finally keeps the uploaded file and the ticket, and skips the
        // attempt-file cleanup.
        committed = true
        staleFileToDelete?.let { memoryRepository.deleteFileEventually(it) }
        // Lists the removed preview and also the old combined image, unless that image is itself
        // one of the old previews.
        val removedLocalUris = buildList {
            add(localUri)
            current.localImageUri
                ?.takeIf { uri -> current.imagePreviews.none { it.localUri == uri } }
                ?.let { add(it) }
        }
        deleteChatImageFiles(context, removedLocalUris)
        if (privateModeAtAttach) {
            clearPrivateChatImageCaches(context)
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown rather than shown as an error, and finally still runs its
        // cleanup.
        throw cancellation
    } catch (throwable: Throwable) {
        // A superseded attempt fails silently, so it cannot overwrite the error shown for a newer
        // attempt.
        if (attemptId == attachmentAttemptId) {
            _state.value = _state.value.copy(error = readableAttachmentError(throwable))
        }
    } finally {
        // In private mode the old file id is passed along with the lease, so cleanup of the
        // abandoned upload can take the old file into account.
        if (shouldDeleteUncommittedUploadedFile(committed, uploadedFileId, current.memoryFileId)) {
            val fileId = checkNotNull(uploadedFileId)
            memoryRepository.abandonPrivateFile(
                fileId,
                oldLocalUris,
                uploadTicket?.accountHash,
                if (privateModeAtAttach) current.memoryFileId else null,
                uploadTicket?.leaseId
            )
        }
        // A ticket without an uploaded file is released here.
        if (!committed && uploadedFileId == null) {
            uploadTicket?.let { memoryRepository.discardPrivateUpload(it) }
        }
        if (!committed) {
            // The helper computes which of the old and attempt URIs to delete after a failed or
            // superseded attempt.
            deleteChatImageFiles(context, imageAttemptCleanupLocalUris(oldLocalUris, attemptLocalUris))
        }
        // Only the current attempt clears the job and upload flags, so a stale attempt cannot hide
        // a newer one's progress.
        if (attemptId == attachmentAttemptId) {
            attachmentJob = null
            _state.value = _state.value.copy(
                uploading = false,
                attachmentUploadProgress = null,
                attachmentUploadName = null
            )
        }
    }
}
