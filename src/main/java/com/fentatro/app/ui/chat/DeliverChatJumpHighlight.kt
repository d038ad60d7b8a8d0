/*
 * Jumps to a message and carries on only if the jump succeeds and the message ends up among the
 * visible list items; then it ticks the device and hands off a highlight. Whether the center panel
 * is visible is passed to chatJumpHighlightDelivery, which picks between updating the highlight at
 * once and storing it as deferred with the search query.
 */
package com.fentatro.app.ui.chat

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

private suspend fun CoroutineScope.deliverChatJumpHighlight(
    listState: LazyListState,
    messageId: String,
    targetIndex: Int,
    chatHeaderScrollOffsetPx: Int,
    chatJumpLandingDistancePx: Int,
    reduceAnimations: Boolean,
    view: View,
    centerPanelVisible: Boolean,
    jumpSearchQuery: String?,
    jumpHighlight: MutableState<ChatJumpHighlight?>,
    deferredJumpHighlight: MutableState<DeferredChatJumpHighlight?>,
) {
    // If the jump throws or returns false, there is no tick and no highlight. Cancellation is
    // rethrown.
    runCatching {
        performChatMessageJump(
            listState = listState,
            messageId = messageId,
            targetIndex = targetIndex,
            chatHeaderScrollOffsetPx = chatHeaderScrollOffsetPx,
            chatJumpLandingDistancePx = chatJumpLandingDistancePx,
            reduceAnimations = reduceAnimations,
        )
    }.onFailure { if (it is CancellationException) throw it }.onSuccess { success ->
        if (!success) return@onSuccess
        val visibleIds = listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String }
        // A successful jump that still leaves the target off screen gives no tick and no
        // highlight, immediate or deferred.
        if (messageId !in visibleIds) return@onSuccess
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // The tick fires before this branch, so it happens in both delivery modes.
        when (chatJumpHighlightDelivery(centerPanelVisible)) {
            ChatJumpHighlightDelivery.Immediate -> {
                jumpHighlight.value = nextChatJumpHighlightAfterScroll(
                    current = jumpHighlight.value,
                    messageId = messageId,
                    visibleMessageIds = visibleIds,
                    searchQuery = jumpSearchQuery,
                )
            }
            ChatJumpHighlightDelivery.AfterPanelClose -> {
                // Only the pending highlight is stored here, and the current jumpHighlight is left
                // as it was.
                deferredJumpHighlight.value = DeferredChatJumpHighlight(
                    messageId = messageId,
                    searchQuery = jumpSearchQuery,
                )
            }
        }
    }
}
