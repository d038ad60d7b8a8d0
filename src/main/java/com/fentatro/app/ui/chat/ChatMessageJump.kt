package com.fentatro.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the chat list so the message lands below the header. Returns false when the message is
 * not in the list. With animations on, a far target is first placed [chatJumpLandingDistancePx]
 * short of its place and the rest is animated.
 */
internal suspend fun performChatMessageJump(
    listState: LazyListState,
    messageId: String,
    targetIndex: Int?,
    chatHeaderScrollOffsetPx: Int,
    chatJumpLandingDistancePx: Int,
    reduceAnimations: Boolean,
): Boolean {
    val index = targetIndex
        ?: listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == messageId }?.index
        ?: return false
    if (index < 0 || index >= listState.layoutInfo.totalItemsCount) return false
    val offset = -chatHeaderScrollOffsetPx
    if (reduceAnimations) {
        listState.scrollToItem(index, offset)
        return true
    }
    val visible = listState.layoutInfo.visibleItemsInfo.any { it.index == index }
    if (!visible) {
        listState.scrollToItem(index, offset - chatJumpLandingDistancePx)
    }
    listState.animateScrollToItem(index, offset)
    return true
}
