/*
 * Commits a terminal reply from pending chat recovery by first recording the recovery outcome
 * through the view model and then saving the assistant message. Outside private mode the message
 * is saved only when that outcome was recorded, so a failed record stops the save and the function
 * returns false. In private mode the save runs whatever the record returned. The Ref holders carry
 * the live reply state and are handed to the save unchanged, so the save sees their current
 * values.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.MemoryUsedFact
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatRecoveryOutcome
import com.fentatro.app.data.chat.PendingChatRecoveryTerminalReply
import com.fentatro.app.data.features.ChatFeatureKind
import com.fentatro.app.data.features.ShieldInputKind
import com.fentatro.app.domain.models.GeneratedMediaType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

private suspend fun sendInternalCommitTerminalAssistant(
    outcome: PendingChatRecoveryOutcome,
    terminalReply: PendingChatRecoveryTerminalReply,
    terminalError: String?,
    privateModeAtSend: Boolean,
    recoveryAccountHash: String?,
    scope: CoroutineScope,
    model: ChatViewModel,
    requestSession: AuthSessionSnapshot,
    assistantId: String,
    visibleAssistantContent: Ref.ObjectRef<String?>,
    chatFeatureAtSend: ChatFeatureKind?,
    assistantContent: Ref.ObjectRef<String>,
    shieldInputKindAtSend: ShieldInputKind?,
    now: Long,
    assistantImageUrl: Ref.ObjectRef<String?>,
    assistantVideoUrl: Ref.ObjectRef<String?>,
    isGeneratingMedia: Ref.BooleanRef,
    generatedMediaType: Ref.ObjectRef<GeneratedMediaType?>,
    mediaPrompt: Ref.ObjectRef<String?>,
    assistantMemoryUsed: Ref.ObjectRef<List<MemoryUsedFact>>,
    assistantChatFeatureKind: Ref.ObjectRef<String?>,
    assistantChatFeatureSafeText: Ref.ObjectRef<String?>,
    assistantChatFeatureInputKind: Ref.ObjectRef<String?>,
    attachments: List<ChatAttachment>,
    privateImageCleanup: PrivateAttachmentCleanupPlan,
    serverSession: String,
    currentSession: String,
    displayText: String,
    assistantChatFeatureTransportSensitive: Boolean
): Boolean {
    // The outcome is recorded before any save, so a non-private message is only ever saved once
    // its recovery outcome has been written.
    val durableOutcomeCommitted = model.markDurableRecoveryOutcome(
        requestSession = requestSession,
        assistantId = assistantId,
        outcome = outcome,
        terminalReply = terminalReply,
        terminalError = terminalError
    )
    // For example, privateModeAtSend false with the record returning false ends here with false,
    // while privateModeAtSend true continues to the save even if the record failed.
    if (!privateModeAtSend && !durableOutcomeCommitted) return false
    // The result is the save's own Boolean; now becomes the assistant creation time and
    // privateModeAtSend is passed on as privateMode.
    return model.saveAssistantMessage(
        requestSession = requestSession,
        visibleAssistantContent = visibleAssistantContent,
        chatFeatureAtSend = chatFeatureAtSend,
        assistantContent = assistantContent,
        shieldInputKindAtSend = shieldInputKindAtSend,
        assistantId = assistantId,
        assistantCreatedAt = now,
        assistantImageUrl = assistantImageUrl,
        assistantVideoUrl = assistantVideoUrl,
        isGeneratingMedia = isGeneratingMedia,
        generatedMediaType = generatedMediaType,
        mediaPrompt = mediaPrompt,
        assistantMemoryUsed = assistantMemoryUsed,
        assistantChatFeatureKind = assistantChatFeatureKind,
        assistantChatFeatureSafeText = assistantChatFeatureSafeText,
        assistantChatFeatureInputKind = assistantChatFeatureInputKind,
        attachments = attachments,
        privateImageCleanup = privateImageCleanup,
        serverSession = serverSession,
        currentSession = currentSession,
        displayText = displayText,
        privateMode = privateModeAtSend,
        assistantChatFeatureTransportSensitive = assistantChatFeatureTransportSensitive
    )
}
