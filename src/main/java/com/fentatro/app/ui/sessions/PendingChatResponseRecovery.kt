/*
 * Turns a pending chat recovery checkpoint into a finished assistant message, or null. It first
 * finds the local placeholder reply for the checkpoint, then branches on the outcome. A Done
 * outcome is built by completedMessageFromRecoveryCheckpoint, a Failed outcome gives null, and any
 * other outcome passes the transcript, mapped by reconcilerLocalMessages, together with the server
 * history to InterruptedReplyReconciler. The reconciled body and media are then merged onto a copy
 * of the placeholder.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.chat.ChatHistoryMessage
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import com.fentatro.app.data.chat.PendingChatRecoveryOutcome
import com.fentatro.app.data.features.chatFeatureTransportMarkdown
import com.fentatro.app.data.features.hasChatFeatureTransportEnvelope
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.GeneratedMediaType
import com.fentatro.app.ui.chat.InterruptedReplyReconciler
import com.fentatro.app.ui.chat.completedMessageFromRecoveryCheckpoint
import com.fentatro.app.ui.chat.hasLocalRecoveryUserProof

import java.util.Locale

/**
 * Recovers a pending assistant reply from its recovery checkpoint.
 *
 * A finished reply is rebuilt from the checkpoint; a still-pending plain reply
 * is recovered by reconciling the local transcript against the server history.
 * Feature replies are not recovered. Returns null whenever no candidate can be
 * proven.
 */
fun recoveredPendingChatMessage(
    checkpoint: PendingChatRecoveryCheckpoint,
    localMessages: List<ChatMessage>,
    serverHistory: List<ChatHistoryMessage>,
): ChatMessage? {
    // All three fields must match; a message with the right id from another session or with
    // another role is not the placeholder, so each branch below then yields null.
    val pendingAssistant = localMessages.firstOrNull { message ->
        message.id == checkpoint.assistantMessageId &&
            message.role == ChatMessage.Role.Assistant &&
            message.sessionId == checkpoint.localSessionId
    }
    return when (checkpoint.outcome) {
        PendingChatRecoveryOutcome.Done -> {
            // The user-side proof and the placeholder are both required before the checkpoint is
            // turned into a completed message.
            if (!hasLocalRecoveryUserProof(checkpoint, localMessages) || pendingAssistant == null) {
                null
            } else {
                completedMessageFromRecoveryCheckpoint(checkpoint, pendingAssistant)
            }
        }
        PendingChatRecoveryOutcome.Failed -> null
        else -> {
            // A feature kind on either the checkpoint or the placeholder is enough; a blank kind
            // counts as none.
            val taskOrFeatureTurn = !checkpoint.chatFeatureKind.isNullOrBlank() ||
                !pendingAssistant?.chatFeatureKind.isNullOrBlank()
            if (taskOrFeatureTurn || pendingAssistant == null) {
                null
            } else {
                // The elvis return leaves the whole function with null when the reconciler proves
                // no reply.
                val reconciled = InterruptedReplyReconciler.reconcileMessage(
                    localMessages = reconcilerLocalMessages(localMessages, checkpoint.assistantMessageId),
                    pendingMessageId = checkpoint.assistantMessageId,
                    pendingUserText = checkpoint.visibleUserText,
                    sentAtMs = checkpoint.sentAtMs,
                    serverHistory = serverHistory,
                ) ?: return null
                // A null reconciled URL falls back to the placeholder's URL, but a blank, non-null
                // reconciled URL replaces it.
                val recoveredImageUrl = reconciled.imageUrl ?: pendingAssistant.imageUrl
                val recoveredVideoUrl = reconciled.videoUrl ?: pendingAssistant.videoUrl
                val recoveredBody = chatFeatureTransportMarkdown(reconciled.body)
                // Image takes precedence: with both URLs non-blank the type is Image, and with
                // neither it is null.
                val recoveredMediaType = when {
                    !recoveredImageUrl.isNullOrBlank() -> GeneratedMediaType.Image
                    !recoveredVideoUrl.isNullOrBlank() -> GeneratedMediaType.Video
                    else -> null
                }
                // The transport-sensitive flag only ever turns on: it stays true if the
                // placeholder had it, or becomes true when the raw reconciled body, not the
                // converted one, carries an envelope.
                pendingAssistant.copy(
                    content = recoveredBody,
                    streaming = false,
                    imageUrl = recoveredImageUrl,
                    videoUrl = recoveredVideoUrl,
                    isGeneratingMedia = false,
                    generatedMediaType = recoveredMediaType,
                    mediaPrompt = reconciled.mediaPrompt ?: pendingAssistant.mediaPrompt,
                    chatFeatureTransportSensitive = pendingAssistant.chatFeatureTransportSensitive ||
                        hasChatFeatureTransportEnvelope(reconciled.body),
                )
            }
        }
    }
}

/**
 * The local transcript as [InterruptedReplyReconciler] reads it: roles as lowercase enum names,
 * and only the message with [pendingMessageId] flagged pending.
 */
internal fun reconcilerLocalMessages(
    messages: List<ChatMessage>,
    pendingMessageId: String,
): List<InterruptedReplyReconciler.LocalMessage> = messages.map { message ->
    InterruptedReplyReconciler.LocalMessage(
        id = message.id,
        role = message.role.name.lowercase(Locale.ROOT),
        body = message.content,
        createdAtMs = message.createdAt,
        isPending = message.id == pendingMessageId,
    )
}
