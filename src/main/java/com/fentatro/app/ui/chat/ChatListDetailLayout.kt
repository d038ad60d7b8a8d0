package com.fentatro.app.ui.chat

internal const val CHAT_LIST_DETAIL_BREAKPOINT_DP = 840f

internal const val CHAT_LIST_PANE_WIDTH_DP = 320f

internal enum class ChatListDetailLayout {
    Compact,
    TwoColumn,
}

/**
 * Two columns only when the available width, divided by any font scale above 1, still
 * reaches the breakpoint; invalid widths or scales fall back to the compact layout.
 */
internal fun chatListDetailLayout(
    availableWidthDp: Float,
    fontScale: Float,
): ChatListDetailLayout {
    if (!availableWidthDp.isFinite() || availableWidthDp <= 0f) return ChatListDetailLayout.Compact
    if (!fontScale.isFinite() || fontScale <= 0f) return ChatListDetailLayout.Compact
    // Font scales below 1 count as 1, so small text never widens the layout. For example, 1000dp
    // at scale 1.3 gives about 769dp, which is below 840, so Compact.
    val effectiveActiveWidthDp = availableWidthDp / fontScale.coerceAtLeast(1f)
    return if (effectiveActiveWidthDp >= CHAT_LIST_DETAIL_BREAKPOINT_DP) {
        ChatListDetailLayout.TwoColumn
    } else {
        ChatListDetailLayout.Compact
    }
}
