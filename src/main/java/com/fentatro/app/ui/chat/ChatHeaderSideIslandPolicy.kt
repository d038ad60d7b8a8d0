/*
 * Groups control size, island gap and edge padding in dp with a flag for a compact pinned label.
 */
package com.fentatro.app.ui.chat

internal data class ChatHeaderSideIslandPolicy(
    val controlSizeDp: Float,
    val islandGapDp: Float,
    val edgePaddingDp: Float,
    val compactPinnedLabel: Boolean,
)
