/*
 * Groups whether messages exist, whether the list can scroll forward, whether a scroll is running,
 * and the item count, which defaults to zero.
 */
package com.fentatro.app.ui.chat

internal data class ChatScrollToLatestSnapshot(
    val hasMessages: Boolean,
    val canScrollForward: Boolean,
    val scrollInProgress: Boolean,
    val itemCount: Int = 0,
)
