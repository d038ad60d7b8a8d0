/*
 * Scrolls a lazy list to its last item at the given offset. It jumps instead of animating when
 * animations are reduced, and does nothing if the list is empty.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun chatScrollToLastItem(
    listState: LazyListState,
    reduceAnimations: Boolean,
    scrollOffsetPx: Int
) {
    val lastIndex = listState.layoutInfo.totalItemsCount - 1
    if (lastIndex < 0) return
    if (reduceAnimations) {
        listState.scrollToItem(lastIndex, scrollOffsetPx)
    } else {
        listState.animateScrollToItem(lastIndex, scrollOffsetPx)
    }
}
