package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.pendingChatRecoveryAccountHash
import com.fentatro.app.data.memory.PrivateMemoryUploadTicket
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rebuilds the attachment from the remaining previews as a new collage upload and swaps it in for
 * current. On failure, or once a newer attempt starts, finally undoes this attempt's upload,
 * ticket and local files.
 */
private suspend fun ChatViewModel.removeImageAttachment(
    current: ChatAttachment,
    privateModeAtAttach: Boolean,
    attemptId: Long,
    remaining: List<ChatImagePreview>,
    localUri: String
) {
    val oldLocalUris = imageAttachmentLocalUris(current)
    // Every local file this attempt creates, so finally can delete them if the replacement is
    // never committed.
    val attemptLocalUris = linkedSetOf<String>()
    var uploadTicket: PrivateMemoryUploadTicket? = null
    _state.value = _state.value.copy(
        attachmentImportInProgress = true,
        attachmentProgressIndeterminate = true,
        attachmentProgressPercent = null,
        attachmentProgressLabel = "Обновляю вложения",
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
        val payload = withContext(Dispatchers.IO) {
            // Each preview gets its 1-based position and the total, e.g. the second of three gets
            // 2 and 3.
            remaining.mapIndexed { index, preview ->
                ChatImageAttachmentProcessor.prepareLocalUri(context, preview.localUri, ChatImageAttachmentProcessor.Lane.Collage, index + 1, remaining.size)
                    .also { attemptLocalUris += it.localUri }
            }.collage().also { attemptLocalUris += it.localUri }
        }
        // A newer attempt has taken over; returning leaves committed false, so finally undoes this
        // attempt.
        if (attemptId != attachmentAttemptId) return
        val filename = imagePayloadFilename(payload, remaining.size)
        val bytes = withContext(Dispatchers.IO) { payload.file.readBytes() }
        if (attemptId != attachmentAttemptId) return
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
        // The file is already uploaded, so returning here leaves it to the abandon path in
        // finally.
        if (attemptId != attachmentAttemptId) return
        // If the upload returns the old id, that file is still in use and is not deleted.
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
        // The draft is persisted before the state changes, so a failed write throws and the old
        // attachment stays shown.
        if (!privateModeAtAttach) {
            val persisted = persistReadyAttachmentDraft(
                accountHash,
                route,
                composerAttachments(_state.value.withAttachmentReplaced(current, replacementAttachment)),
                attemptId,
                session
            )
            if (!persisted) throw IOException("Unable to persist attachment draft")
        }
        _state.value = _state.value.withAttachmentReplaced(current, replacementAttachment)
        committed = true
        // The old file is deleted only after commit, so an earlier failure never removes it while
        // the chat still shows it.
        staleFileToDelete?.let { memoryRepository.deleteFileEventually(it) }
        val removedLocalUris = buildList {
            add(localUri)
            // The old collage file is removed only when it is not one of the previews still in
            // use.
            current.localImageUri
                ?.takeIf { uri -> current.imagePreviews.none { it.localUri == uri } }
                ?.let { add(it) }
        }
        deleteChatImageFiles(context, removedLocalUris)
        if (privateModeAtAttach) {
            clearPrivateChatImageCaches(context)
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so cancellation is not shown as an attachment error; finally still runs
        // cleanup.
        throw cancellation
    } catch (throwable: Throwable) {
        if (attemptId == attachmentAttemptId) {
            _state.value = _state.value.copy(error = readableAttachmentError(throwable))
        }
    } finally {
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
            deleteChatImageFiles(context, imageAttemptCleanupLocalUris(oldLocalUris, attemptLocalUris))
        }
        // Only the latest attempt clears the job and progress, so an older attempt cannot wipe a
        // newer attempt's indicator.
        if (attemptId == attachmentAttemptId) {
            attachmentJob = null
            _state.value = _state.value.copy(
                attachmentImportInProgress = false,
                attachmentProgressIndeterminate = false,
                attachmentProgressPercent = null,
                attachmentProgressLabel = null
            )
        }
    }
}
