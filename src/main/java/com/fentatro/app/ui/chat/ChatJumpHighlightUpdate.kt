/*
 * Scrolls the chat list to a message and, only when that jump reports success, recomputes the jump
 * highlight from the message ids now on screen. It ticks the device and writes the new value only
 * when that value differs from the current one.
 */
package com.fentatro.app.ui.chat

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

private suspend fun CoroutineScope.chatJumpHighlightUpdate(
    listState: LazyListState,
    messageId: String,
    targetIndex: Int?,
    chatHeaderScrollOffsetPx: Int,
    chatJumpLandingDistancePx: Int,
    reduceAnimations: Boolean,
    view: View,
    jumpHighlight: MutableState<ChatJumpHighlight?>,
) {
    // A thrown error is swallowed like a false result: no tick and the highlight is left
    // unchanged. Cancellation is rethrown.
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
        val previous = jumpHighlight.value
        // Visible list items whose keys are not strings are dropped, so only string ids take part
        // in the highlight decision.
        val next = nextChatJumpHighlightAfterScroll(
            current = previous,
            messageId = messageId,
            visibleMessageIds = listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String },
        )
        // Equality decides this, so a recomputed highlight equal to the old one writes nothing and
        // gives no haptic tick.
        if (next != previous) {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            jumpHighlight.value = next
        }
    }
}
