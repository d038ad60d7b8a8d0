package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.ChatHistoryMessage

/**
 * Restores the assistant reply that was running when the app was killed without confusing it
 * with an older turn or with an unrelated message appended later in the conversation.
 *
 * The user turn of the pending reply is located in the server history by its id first, then by
 * its send time, then by its position in a matching transcript prefix.
 */
object InterruptedReplyReconciler {
    data class LocalMessage(
        val id: String,
        val role: String,
        val body: String,
        val createdAtMs: Long,
        val isPending: Boolean,
    )

    /**
     * Same lookup as reconcileMessage, but returns only the adopted reply's body, or null.
     */
    fun reconcile(
        localMessages: List<LocalMessage>,
        pendingMessageId: String,
        pendingUserText: String,
        sentAtMs: Long,
        serverHistory: List<ChatHistoryMessage>,
    ): String? = reconcileMessage(
        localMessages = localMessages,
        pendingMessageId = pendingMessageId,
        pendingUserText = pendingUserText,
        sentAtMs = sentAtMs,
        serverHistory = serverHistory,
    )?.body

    fun reconcileMessage(
        localMessages: List<LocalMessage>,
        pendingMessageId: String,
        pendingUserText: String,
        sentAtMs: Long,
        serverHistory: List<ChatHistoryMessage>,
    ): ChatHistoryMessage? {
        val pendingIndex = localMessages.indexOfFirst {
            it.id == pendingMessageId && it.role == "assistant" && it.isPending
        }
        // Only a still-pending assistant placeholder with this id can be reconciled; anything else
        // yields null.
        if (pendingIndex < 0) return null

        // An adopted reply must be newer than both the send time and the latest confirmed
        // local assistant reply.
        val latestKnownServerConfirmation = localMessages
            .asSequence()
            .filter { it.role == "assistant" && !it.isPending }
            .maxOfOrNull { it.createdAtMs }
        // With no confirmed local reply, only sentAtMs applies. Example: sentAtMs 1000 and latest
        // confirmed reply 1500 give 1500.
        val noOlderThan = maxOf(sentAtMs, latestKnownServerConfirmation ?: Long.MIN_VALUE)

        val pendingTurnMessage = pendingUserText.trim()
        // Only user turns before the placeholder can be its prompt.
        val priorLocalUsers = localMessages.take(pendingIndex)
            .filter { it.role == "user" }
        // Prefer the latest matching user turn sent no later than the pending one.
        val priorPendingUser = priorLocalUsers
            .lastOrNull { it.body.trim() == pendingTurnMessage && it.createdAtMs <= sentAtMs }
            ?: priorLocalUsers.lastOrNull { it.body.trim() == pendingTurnMessage }

        val serverUserIndices = serverHistory.indices.filter { serverHistory[it].role == "user" }
        val matchingServerUserIndices = serverUserIndices.filter {
            serverHistory[it].body.trim() == pendingTurnMessage
        }
        // A blank id never anchors a match.
        val pendingUserId = priorPendingUser?.id?.takeIf { it.isNotBlank() }
        // singleOrNull gives null on zero or several hits, so a duplicated id never anchors.
        val idAnchored = pendingUserId?.let { id ->
            matchingServerUserIndices.singleOrNull { serverHistory[it].id == id }
        }
        // The single matching server user turn sent at or after the local send time.
        val timeAnchored = matchingServerUserIndices.singleOrNull { index ->
            serverHistory[index].createdAtMs?.let { it >= sentAtMs } == true
        }
        // A positional match is used only when the text occurs at most once on the server or
        // both sides hold the same number of user turns.
        val positionUnambiguous = matchingServerUserIndices.size <= 1 ||
            serverUserIndices.size == priorLocalUsers.size
        val indexAnchored = priorPendingUser
            ?.let { local ->
                val localIndex = priorLocalUsers.indexOf(local)
                if (
                    localIndex >= 0 &&
                    serverUserIndices.size > localIndex &&
                    positionUnambiguous
                ) {
                    // The n-th local user turn is paired with the n-th server user turn. For
                    // example, local index 2 checks the third server user turn.
                    val candidate = serverUserIndices[localIndex]
                    // Require the user-turn prefix up to this position to match on both sides.
                    val localPrefix = priorLocalUsers
                        .take(localIndex + 1)
                        .map { it.body.trim() }
                    val serverPrefix = serverUserIndices
                        .take(localIndex + 1)
                        .map { serverHistory[it].body.trim() }
                    candidate.takeIf {
                        localPrefix == serverPrefix && serverHistory[it].body.trim() == pendingTurnMessage
                    }
                } else {
                    null
                }
            }
        // Precedence is id, then send time, then position.
        val pendingTurnIndex = idAnchored ?: timeAnchored ?: indexAnchored

        return pendingTurnIndex?.let { userIndex ->
            // Never walk past the next user turn; a later turn's reply belongs to another placeholder.
            serverHistory.drop(userIndex + 1)
                .takeWhile { it.role != "user" }
                .lastOrNull { isRenderableAssistantReply(it) && (it.createdAtMs == null || it.createdAtMs > noOlderThan) }
        }
            // Without a located user turn, a reply is only adopted when the server history has
            // no user turns at all.
            ?: if (serverUserIndices.isNotEmpty()) {
                null
            } else {
                // Here a reply with no timestamp counts as oldest and is never adopted. After a
                // located user turn, such a reply is accepted.
                serverHistory.lastOrNull { isRenderableAssistantReply(it) && (it.createdAtMs ?: Long.MIN_VALUE) > noOlderThan }
            }
    }

    /**
     * A reply with only an image or video still counts as renderable.
     */
    private fun isRenderableAssistantReply(message: ChatHistoryMessage): Boolean =
        message.role == "assistant" &&
            (message.body.isNotBlank() || !message.imageUrl.isNullOrBlank() || !message.videoUrl.isNullOrBlank())
}
