/*
 * Decides how a jump to a chat message scrolls and highlights it. nextChatJumpHighlight builds a
 * fresh highlight whose generation rises by one on each jump, so jumping to the same id again
 * still yields a new value. The generationFor and searchQueryFor lookups answer only for the
 * highlighted id and give null otherwise. chatJumpScrollPlan picks the scroll style, and the rail
 * check singles out long plain assistant text.
 */
package com.fentatro.app.ui.chat

internal const val CHAT_JUMP_HIGHLIGHT_LIFETIME_MILLIS = 1300L

internal const val CHAT_JUMP_LANDING_DISTANCE_DP = 22

internal const val CHAT_JUMP_NEARBY_ITEM_DISTANCE = 4

internal val CHAT_JUMP_HIGHLIGHT_PULSE_TIMING = ChatJumpHighlightPulseTiming(
    enterMillis = 200,
    peakHoldMillis = 440,
    exitMillis = 400,
    reducedMotionHoldMillis = 900,
)

internal fun ChatJumpHighlight?.generationFor(messageId: String): Int? =
    this?.takeIf { it.messageId == messageId }?.generation

internal fun ChatJumpHighlight?.searchQueryFor(messageId: String): String? =
    this?.takeIf { it.messageId == messageId }?.searchQuery

internal fun nextChatJumpHighlight(
    current: ChatJumpHighlight?,
    messageId: String,
    searchQuery: String? = null,
): ChatJumpHighlight? {
    val target = messageId.trim()
    if (target.isEmpty()) return null
    // With no current highlight the generation starts at 1; a current generation of 3 gives 4,
    // even for the same message.
    val nextGeneration = (current?.generation ?: 0) + 1
    return ChatJumpHighlight(
        messageId = target,
        generation = nextGeneration,
        searchQuery = searchQuery?.trim()?.takeIf { it.isNotEmpty() },
    )
}

internal fun nextChatJumpHighlightAfterScroll(
    current: ChatJumpHighlight?,
    messageId: String,
    visibleMessageIds: Collection<String>,
    searchQuery: String? = null,
): ChatJumpHighlight? {
    val target = messageId.trim()
    // The highlight stays unchanged until the trimmed target id is among the visible ids, so it is
    // applied only once the message is on screen.
    if (target.isEmpty() || target !in visibleMessageIds) return current
    return nextChatJumpHighlight(current = current, messageId = target, searchQuery = searchQuery)
}

internal fun chatJumpScrollPlan(
    targetMessageId: String,
    targetLazyIndex: Int?,
    visibleMessageIds: Collection<String>,
    visibleLazyIndices: Collection<Int>,
    reduceAnimations: Boolean,
    nearbyItemDistance: Int = CHAT_JUMP_NEARBY_ITEM_DISTANCE,
): ChatJumpScrollPlan {
    val target = targetMessageId.trim()
    if (target.isEmpty() || targetLazyIndex == null || targetLazyIndex < 0) {
        return ChatJumpScrollPlan.Unavailable
    }
    if (target in visibleMessageIds) return ChatJumpScrollPlan.AlreadyVisible
    if (reduceAnimations) return ChatJumpScrollPlan.Direct
    // With no visible indices there is no viewport to measure the distance from, so the plan falls
    // back to Direct.
    val firstVisibleIndex = visibleLazyIndices.minOrNull() ?: return ChatJumpScrollPlan.Direct
    val lastVisibleIndex = visibleLazyIndices.maxOrNull() ?: return ChatJumpScrollPlan.Direct
    val distanceFromViewport = when {
        // With visible indices 10 to 15, target 7 gives distance 3, which is within the default 4,
        // so the plan is NearbyAnimated; target 21 gives 6, so it is FarJumpThenLand.
        targetLazyIndex < firstVisibleIndex -> firstVisibleIndex - targetLazyIndex
        targetLazyIndex > lastVisibleIndex -> targetLazyIndex - lastVisibleIndex
        else -> 0
    }
    // A negative nearby distance counts as 0.
    return if (distanceFromViewport <= nearbyItemDistance.coerceAtLeast(0)) {
        ChatJumpScrollPlan.NearbyAnimated
    } else {
        ChatJumpScrollPlan.FarJumpThenLand
    }
}

internal fun chatJumpHighlightDelivery(centerPanelVisible: Boolean): ChatJumpHighlightDelivery =
    if (centerPanelVisible) {
        ChatJumpHighlightDelivery.AfterPanelClose
    } else {
        ChatJumpHighlightDelivery.Immediate
    }

internal fun shouldUseChatJumpHighlightRail(
    isUser: Boolean,
    isSystem: Boolean,
    hasMedia: Boolean,
    hasStructuredCards: Boolean,
    content: String,
): Boolean {
    if (isUser || isSystem || hasMedia || hasStructuredCards) return false
    val text = content.trim()
    if (text.isEmpty()) return false
    // The rail needs at least 280 trimmed characters or 6 lines, so five newlines are enough.
    val lineCount = text.count { it == '\n' } + 1
    return text.length >= 280 || lineCount >= 6
}
