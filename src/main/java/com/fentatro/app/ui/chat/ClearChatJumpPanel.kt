/*
 * Jumps the chat list to a message at a known index and, once the jump reports success, queues a
 * highlight for that message and closes the center panel.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CoroutineScope.clearChatJumpPanel(
    listState: LazyListState,
    messageId: String,
    targetIndex: Int,
    chatHeaderScrollOffsetPx: Int,
    chatJumpLandingDistancePx: Int,
    reduceAnimations: Boolean,
    deferredJumpHighlight: MutableState<DeferredChatJumpHighlight?>,
    centerPanel: MutableState<ChatCenterPanel>,
) {
    // If the jump throws or returns false, the panel stays open and nothing is deferred.
    // Cancellation is rethrown.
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
        // This is set before the panel becomes None, so the pending highlight already exists when
        // the panel closes; this path attaches no search query.
        deferredJumpHighlight.value = DeferredChatJumpHighlight(messageId = messageId, searchQuery = null)
        centerPanel.value = ChatCenterPanel.None
    }
}
