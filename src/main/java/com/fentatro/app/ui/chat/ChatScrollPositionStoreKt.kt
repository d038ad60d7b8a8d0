/*
 * Compares scroll snapshots to decide whether a saved position has really changed. It also decides
 * when the chat viewport may be shown, and turns a saved anchor into a list index and offset for
 * restoring.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

fun equivalentChatScrollPersistence(
    previous: ChatScrollPersistenceSnapshot,
    current: ChatScrollPersistenceSnapshot,
    minimumOffsetDelta: Int = CHAT_SCROLL_RESTORE_OFFSET_EPSILON_PX
): Boolean {
    val previousAnchor = previous.anchor
    val currentAnchor = current.anchor
    // Two null anchors match, while a null anchor and a non-null anchor never do.
    if (previousAnchor == null) return currentAnchor == null
    if (currentAnchor == null) return false
    if (previous.scrollInProgress != current.scrollInProgress) return false
    if (previousAnchor.messageId != currentAnchor.messageId) return false
    // When scrolling has stopped, any offset change counts. During a scroll, offsets closer than
    // the epsilon (at least 1) match, so with 32, offsets 100 and 120 match but 100 and 132 do
    // not.
    if (!current.scrollInProgress) return previousAnchor == currentAnchor
    return kotlin.math.abs(
        previousAnchor.scrollOffset - currentAnchor.scrollOffset
    ) < minimumOffsetDelta.coerceAtLeast(1)
}

/**
 * True when no restore is pending or there are no messages to restore into.
 */
fun shouldRevealChatViewport(
    pendingRestoreSessionId: String?,
    messageCount: Int
): Boolean = pendingRestoreSessionId == null || messageCount <= 0

fun chatScrollTarget(
    messages: List<ChatMessage>,
    anchor: ChatScrollAnchor?,
    leadingItemCount: Int
): ChatScrollTarget? {
    val targetMessageId = anchor?.messageId ?: return null
    val messageIndex = messages.indexOfFirst { it.id == targetMessageId }
    // Returns null when the anchored message is no longer listed. Otherwise leading items shift
    // the index, so 2 leading items and message index 5 give 7.
    if (messageIndex < 0) return null
    return ChatScrollTarget(
        leadingItemCount.coerceAtLeast(0) + messageIndex,
        anchor.scrollOffset.coerceAtLeast(0)
    )
}

internal const val CHAT_SCROLL_RESTORE_OFFSET_EPSILON_PX = 32
