/*
 * Restores the opened chat's composer text and any pending attachment draft in a coroutine. The
 * draft key and mutation generation are captured before launching and compared again after each
 * suspension, so results are dropped once another chat is opened or the draft is edited.
 */
package com.fentatro.app.ui.chat

import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.chat.PendingChatAttachmentRoute
import com.fentatro.app.data.chat.selectPendingChatAttachmentDraft
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A missing or null stored value becomes an empty string before limitChatInput is applied.
 */
private suspend fun restoreDraftForKey(viewModel: ChatViewModel, requestedKey: String): String {
    return viewModel.draftPreferences.getString(requestedKey, "").orEmpty().let(::limitChatInput)
}

/**
 * Puts the stored draft and pending attachment of the chat just opened back into the composer,
 * unless another chat was opened or the draft changed meanwhile.
 */
internal fun ChatViewModel.restoreStoredDraft(sessionId: String?, newChatProjectId: String?) {
    val requestedKey = currentDraftKey
    val requestedGeneration = draftMutationGeneration
    viewModelScope.launch {
        val restored = restoreDraftForKey(this@restoreStoredDraft, requestedKey)
        if (shouldApplyRestoredChatDraft(requestedKey, currentDraftKey, requestedGeneration, draftMutationGeneration, restored, _state.value.draft)) {
            _state.update { it.copy(draft = restored) }
        }
        val accountHash = currentAccountHash() ?: return@launch
        // A found session's project is used; a null session id or an unknown session falls back to
        // newChatProjectId.
        val projectId = sessionId?.let { repository.getSession(it)?.projectId } ?: newChatProjectId
        val route = PendingChatAttachmentRoute(sessionId, projectId, privateMode = false)
        val pending = selectPendingChatAttachmentDraft(pendingChatAttachmentStore.all(), accountHash, route) ?: return@launch
        // Checked again because the session lookup and store read suspend, and the key or draft
        // may change meanwhile.
        if (requestedKey != currentDraftKey || requestedGeneration != draftMutationGeneration) return@launch
        persistedAttachmentDraft = pending
        val stored = listOf(pending.attachment) + pending.additionalAttachments
        // The primary attachment and then the additional ones are appended after attachments
        // already in the composer.
        _state.update { state -> state.withComposerAttachments(state.composerAttachments() + stored.map { it.toChatAttachment() }) }
    }
}
