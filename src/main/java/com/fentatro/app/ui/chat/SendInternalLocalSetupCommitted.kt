/*
 * Runs once a send's local setup has committed. For non-private sends with images it records the
 * uploaded images, then moves the draft from the storage key in effect at send time to the key for
 * the current session and project. It takes one snapshot of view-model state to decide whether a
 * stored draft still waiting for restore should follow and whether the composer draft should be
 * cleared. It then rewrites draft preferences in a single edit, cancels any pending restore and
 * adopts the new key. It always returns true.
 */
package com.fentatro.app.ui.chat

import androidx.core.content.edit
import com.fentatro.app.data.chat.chatDraftUpdatedAtMillis
import com.fentatro.app.data.chat.putChatDraft
import com.fentatro.app.data.chat.removeChatDraft
import com.fentatro.app.domain.models.ChatMessage

internal fun sendInternalLocalSetupCommitted(
    privateModeAtSend: Boolean,
    outgoingImageUrls: List<String>,
    model: ChatViewModel,
    user: ChatMessage,
    currentSession: String?,
    displayText: String?,
    now: Long,
    imageAttachment: ChatAttachment?,
    draftRestoreWasPendingAtSend: Boolean,
    storedDraftPendingAtSend: String?,
    draftStorageKeyAtSend: String,
    draftGenerationAtSend: Long,
    sentFromComposer: Boolean,
    draftAtSend: String
): Boolean {
    // Private-mode sends and sends without image URLs record nothing.
    if (!privateModeAtSend && outgoingImageUrls.isNotEmpty()) {
        model.uploadedMediaStore.rememberImages(
            messageId = user.id,
            sessionId = currentSession,
            prompt = displayText,
            createdAt = now,
            urls = outgoingImageUrls,
            imageUri = imageAttachment?.localImageUri
        )
    }
    val currentDraftKey = chatDraftStorageKey(currentSession, model._state.value.projectId)
    // This single snapshot drives every decision below and is also the base for the copy that
    // installs a carried draft.
    val currentStateAtSave = model._state.value
    val pendingDraftForNewSession = storedDraftAwaitingRestoreToCarry(
        restoreWasPendingAtSend = draftRestoreWasPendingAtSend,
        storedDraft = storedDraftPendingAtSend,
        draftKeyUnchanged = model.currentDraftKey == draftStorageKeyAtSend,
        mutationGenerationAtSend = draftGenerationAtSend,
        currentMutationGeneration = model.draftMutationGeneration,
        currentDraft = currentStateAtSave.draft
    )
    val clearComposerDraftAfterSend = shouldClearComposerDraftAfterSend(
        sentFromComposer = sentFromComposer,
        draftAtSend = draftAtSend,
        currentDraft = currentStateAtSave.draft,
        mutationGenerationAtSend = draftGenerationAtSend,
        currentMutationGeneration = model.draftMutationGeneration
    )
    // If the composer draft is blank and a pending draft "hi" is carried, "hi" is preserved, and
    // with neither of them it is empty, so nothing is carried.
    val draftToPreserve = currentStateAtSave.draft.ifBlank {
        pendingDraftForNewSession.orEmpty()
    }
    // The draft moves to the new session's key unless it was just sent from the composer.
    val shouldCarryDraft = !privateModeAtSend &&
        draftToPreserve.isNotBlank() &&
        (!clearComposerDraftAfterSend || pendingDraftForNewSession != null)
    // The timestamp is read from the old key before that entry is removed, so a carried draft
    // keeps its original update time.
    val newDraftUpdatedAt = model.draftPreferences.chatDraftUpdatedAtMillis(draftStorageKeyAtSend)
    model.draftPreferences.edit {
        // The old entry goes when the key changed or nothing is carried, and when the keys match
        // and a draft is carried, the put below overwrites it in place.
        if (draftStorageKeyAtSend != currentDraftKey || !shouldCarryDraft) {
            removeChatDraft(draftStorageKeyAtSend)
        }
        if (shouldCarryDraft) {
            putChatDraft(currentDraftKey, draftToPreserve, newDraftUpdatedAt)
        }
    }
    model.cancelPendingDraftRestore()
    model.currentDraftKey = currentDraftKey
    if (pendingDraftForNewSession != null) {
        // Bumping the generation marks the state draft as changed after this send before the
        // carried draft is shown.
        model.draftMutationGeneration += 1L
        model._state.value = currentStateAtSave.copy(draft = pendingDraftForNewSession)
    }
    return true
}
