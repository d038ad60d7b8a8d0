/*
 * Commits a finished assistant reply in a fixed order. It first records a Done outcome with the
 * built reply in durable recovery storage, then saves the assistant message, then saves the
 * session's title and preview. The commit result is written into the shared
 * terminalOutcomeCommitted holder, so whoever supplied that holder can read it after invoke
 * returns or throws. A false from either later save becomes a ChatSessionChangedDuringSend
 * exception instead of a return value.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.MemoryUsedFact
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatRecoveryOutcome
import com.fentatro.app.data.chat.PendingChatRecoveryTerminalReply
import com.fentatro.app.data.features.ChatFeatureKind
import com.fentatro.app.data.features.ShieldInputKind
import com.fentatro.app.domain.models.GeneratedMediaType
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

private class TerminalCommitSucceeded(
    private val terminalOutcomeCommitted: Ref.BooleanRef,
    private val assistantContent: Ref.ObjectRef<String>,
    private val privateModeAtSend: Boolean,
    private val viewModel: ChatViewModel,
    private val serverId: String,
    private val visibleSessionTitle: String,
    private val visibleSessionPreview: String,
    private val requestSession: AuthSessionSnapshot,
    private val assistantId: String,
    private val currentSession: String,
    private val now: Long,
    private val assistantImageUrl: Ref.ObjectRef<String?>,
    private val assistantVideoUrl: Ref.ObjectRef<String?>,
    private val isGeneratingMedia: Ref.BooleanRef,
    private val generatedMediaType: Ref.ObjectRef<GeneratedMediaType?>,
    private val mediaPrompt: Ref.ObjectRef<String?>,
    private val assistantMemoryUsed: Ref.ObjectRef<List<MemoryUsedFact>>,
    private val assistantChatFeatureKind: Ref.ObjectRef<String?>,
    private val assistantChatFeatureSafeText: Ref.ObjectRef<String?>,
    private val assistantChatFeatureInputKind: Ref.ObjectRef<String?>,
    private val assistantChatFeatureTransportSensitive: Boolean,
    private val recoveryAccountHash: String,
    private val scope: CoroutineScope,
    private val visibleAssistantContent: Ref.ObjectRef<String?>,
    private val chatFeatureAtSend: ChatFeatureKind,
    private val shieldInputKindAtSend: ShieldInputKind,
    private val attachments: List<ChatAttachment>,
    private val privateImageCleanup: PrivateAttachmentCleanupPlan,
    private val serverSession: String,
    private val displayText: String,
) {
    // This is a getter, so the reply is rebuilt from the current assistantContent element and the
    // Ref holders each time it is read. Here it is read once, inside the
    // markDurableRecoveryOutcome call.
    private val committedReply: PendingChatRecoveryTerminalReply
        get() = viewModel.assistantMessageOf(
            assistantId, currentSession, now, assistantContent.element, false, privateModeAtSend, assistantImageUrl,
            assistantVideoUrl, isGeneratingMedia, generatedMediaType, mediaPrompt, assistantMemoryUsed,
            assistantChatFeatureKind, assistantChatFeatureSafeText, assistantChatFeatureInputKind,
            assistantChatFeatureTransportSensitive,
        ).toPendingChatRecoveryTerminalReply()

    suspend operator fun invoke(): Boolean {
        // This runs before either save, so a Done outcome may already be recorded when a later
        // save fails and invoke throws.
        terminalOutcomeCommitted.element = viewModel.markDurableRecoveryOutcome(
            requestSession = requestSession,
            assistantId = assistantId,
            outcome = PendingChatRecoveryOutcome.Done,
            terminalReply = committedReply,
            terminalError = null,
        )
        // Only a failed commit outside private mode stops here, returning false with nothing
        // saved. In private mode, a false commit still goes on to save the message and the
        // session.
        if (!privateModeAtSend && !terminalOutcomeCommitted.element) {
            return false
        }

        // This gets the same assistantId, now and Ref holders that built committedReply, along
        // with the attachments, the private image cleanup plan and privateModeAtSend.
        val saved = viewModel.saveAssistantMessage(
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
            assistantChatFeatureTransportSensitive = assistantChatFeatureTransportSensitive,
        )
        // A false save is reported by throwing ChatSessionChangedDuringSend, so the session save
        // below never runs for a message that was not saved.
        if (!saved) {
            throw ChatSessionChangedDuringSend()
        }

        // The session is saved under serverId, a separate value from the serverSession given to
        // the message save above.
        val sessionSaved = viewModel.saveSessionWithContext(
            serverSessionId = serverId,
            localFallbackTitle = visibleSessionTitle,
            preview = visibleSessionPreview,
            accountSession = requestSession,
        )
        if (!sessionSaved) {
            throw ChatSessionChangedDuringSend()
        }
        // true is reached only after the durable commit (or private mode) and both saves succeed.
        return true
    }
}
