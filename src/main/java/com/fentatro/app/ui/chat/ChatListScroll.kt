package com.fentatro.app.ui.chat

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.fentatro.app.domain.models.ChatMessage
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The message list's scrolling: the last item comes into view when a message is added, a reply
 * ends, another chat shows or the drawer closes, except that a chat shown again first returns to
 * where it was left ([ChatScrollPositionStore]); while the list rests above its end, a button
 * offers the latest message for a while.
 */
@Composable
internal fun BoxScope.ChatListScroll(
    listState: LazyListState,
    sessionId: String?,
    messages: List<ChatMessage>,
    sending: Boolean,
    drawerVisible: Boolean,
    leadingItemCount: Int,
    reduceAnimations: Boolean,
) {
    val scope = rememberCoroutineScope()
    val currentMessages by rememberUpdatedState(messages)
    var shownSessionId by remember { mutableStateOf<String?>(null) }
    val autoScroll = ChatAutoScrollSnapshot(sessionId, sending, messages.lastOrNull()?.id, drawerVisible, messages.size, leadingItemCount)
    LaunchedEffect(autoScroll) {
        if (autoScroll.drawerVisible || autoScroll.messageCount == 0) return@LaunchedEffect
        val saved = sessionId?.takeIf { it != shownSessionId }?.let(ChatScrollPositionStore::get)
        shownSessionId = sessionId
        val target = chatScrollTarget(messages, saved, leadingItemCount)
        if (target != null) listState.scrollToItem(target.lazyItemIndex, target.scrollOffset) else chatScrollToLastItem(listState, reduceAnimations, 0)
    }
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    LaunchedEffect(listState, sessionId, leadingItemCount) {
        snapshotFlow {
            // No place is recorded for a chat until its own restore has run (a new list starts at its first message),
            // nor once another screen has come over it (a screen left through its drawer scrolls to its end as the drawer closes).
            val anchor = currentMessages.getOrNull(listState.firstVisibleItemIndex - leadingItemCount)
                ?.takeIf { shownSessionId == sessionId && lifecycleState.isAtLeast(Lifecycle.State.RESUMED) }
                ?.let { ChatScrollAnchor(it.id, listState.firstVisibleItemScrollOffset) }
            ChatScrollPersistenceSnapshot(anchor, listState.isScrollInProgress)
        }.distinctUntilChanged(::equivalentChatScrollPersistence).collect(ChatScrollSaver(sessionId))
    }
    val showScrollToLatest = remember { mutableStateOf(false) }
    val hasMessages = messages.isNotEmpty()
    LaunchedEffect(listState, hasMessages) {
        snapshotFlow { ChatScrollToLatestSnapshot(hasMessages, listState.canScrollForward, listState.isScrollInProgress, listState.layoutInfo.totalItemsCount) }
            .collectLatest { watchScrollToLatest(it, showScrollToLatest) }
    }
    if (showScrollToLatest.value) {
        SmallFloatingActionButton(
            onClick = { scope.launch { chatScrollToLastItem(listState, reduceAnimations, 0) } },
            modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
        ) {
            Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "К последнему сообщению")
        }
    }
}
