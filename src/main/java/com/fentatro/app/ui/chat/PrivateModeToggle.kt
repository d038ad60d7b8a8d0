/*
 * Moves a chat composer's file attachments into or out of private tracking in the memory
 * repository, then flips the view model's private-mode flag and re-saves the draft. Files are
 * switched one by one. If any switch fails, or the composer's attachments, lock or sending state
 * changed meanwhile, the files already switched are switched back and the flag is left alone.
 * Turning private mode off also saves the attachments as a ready draft for the current account. If
 * that save fails, every file is made private again. The finally block clears the transition job
 * only when it still belongs to this call's transitionId.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.pendingChatRecoveryAccountHash

internal suspend fun ChatViewModel.togglePrivateModeWork(
    fileAttachments: List<ChatAttachment>,
    enabled: Boolean,
    attachments: List<ChatAttachment>,
    attachmentMutationId: Long,
    transitionId: Long,
) {
    try {
        val trackedAttachments = mutableListOf<ChatAttachment>()
        for (attachment in fileAttachments) {
            val fileId = checkNotNull(attachment.memoryFileId)
            val updated =
                if (enabled) {
                    memoryRepository.trackPrivateFile(fileId, attachmentDurableLocalUris(attachment))
                } else {
                    memoryRepository.untrackPrivateFile(fileId)
                }
            if (!updated) {
                // Stops at the first failure, so only files in trackedAttachments need undoing.
                // The size check below detects this early stop.
                break
            }
            trackedAttachments += attachment
        }
        val latest = _state.value
        // Identity keys are compared in order, so a reordered list also aborts. For example, 3
        // files where the second fails gives sizes 1 vs 3, and the error is set.
        if (trackedAttachments.size != fileAttachments.size ||
            latest.composerAttachments().map { it.identityKey() } != attachments.map { it.identityKey() } ||
            latest.privateModeLocked ||
            latest.sending
        ) {
            // Undo the files that were already switched.
            for (attachment in trackedAttachments) {
                val fileId = checkNotNull(attachment.memoryFileId)
                if (enabled) {
                    memoryRepository.untrackPrivateFile(fileId)
                } else {
                    memoryRepository.trackPrivateFile(fileId, attachmentDurableLocalUris(attachment))
                }
            }
            if (trackedAttachments.size != fileAttachments.size) {
                _state.value = latest.copy(error = "Не удалось безопасно переключить приватность вложения")
            }
            return
        }
        // Enabling also needs the saved attachment moved to private storage. If that fails, every
        // file is untracked, not just the tracked ones.
        if (enabled && !transferPersistedAttachmentToPrivate()) {
            for (attachment in fileAttachments) {
                memoryRepository.untrackPrivateFile(checkNotNull(attachment.memoryFileId))
            }
            _state.value =
                latest.copy(error = "Не удалось включить приватный режим безопасно")
            return
        }
        _state.value =
            latest.copy(
                privateModeEnabled = enabled,
            )
        persistDraftForPrivateMode(enabled, latest.draft)
        if (!enabled) {
            val tokenSession = tokenStore.currentSession()
            val newAccountHash = pendingChatRecoveryAccountHash(tokenStore.currentAccountKey())
            val newAttachmentsPersisted =
                newAccountHash != null &&
                    persistReadyAttachmentDraft(
                        accountHash = newAccountHash,
                        route = pendingAttachmentRoute(),
                        attachments = latest.composerAttachments(),
                        attachmentMutationId = attachmentMutationId,
                        tokenSession = tokenSession,
                    )
            if (!newAttachmentsPersisted) {
                // The attachments could not be saved outside private mode, so keep them private.
                for (attachment in fileAttachments) {
                    val fileId = checkNotNull(attachment.memoryFileId)
                    memoryRepository.trackPrivateFile(fileId, attachmentDurableLocalUris(attachment))
                }
                persistDraftForPrivateMode(true, latest.draft)
                _state.value =
                    latest.copy(
                        error = "Не удалось выключить приватный режим безопасно",
                    )
                return
            }
        }
    } finally {
        // Another toggle may have started since this one, and its job must not be cleared.
        if (privateModeTransitionId == transitionId) {
            privateModeTransitionJob = null
        }
    }
}
