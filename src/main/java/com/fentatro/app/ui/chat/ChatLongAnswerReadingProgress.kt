package com.fentatro.app.ui.chat

import com.fentatro.app.data.features.chatFeaturePresentationText
import com.fentatro.app.domain.models.ChatMessage

/**
 * Returns the id of the newest completed assistant answer that is long enough to show reading
 * progress. Streaming and media-generating answers are skipped.
 */
internal fun longAnswerReadingTargetId(messages: List<ChatMessage>): String? =
    messages.asReversed().firstOrNull { message ->
        if (
            message.role != ChatMessage.Role.Assistant ||
            message.streaming ||
            message.isGeneratingMedia
        ) {
            false
        } else {
            // A message is long at 900 characters or 12 lines, whichever is reached first.
            val text = message.chatFeaturePresentationText()
            text.length >= LONG_ANSWER_MIN_CHARACTERS ||
                text.count { it == '\n' } + 1 >= LONG_ANSWER_MIN_LINES
        }
    }?.id

/**
 * Progress through one item whose measured size is clearly larger than the viewport. Shorter
 * items and items outside the viewport return null.
 */
internal fun longAnswerReadingProgress(
    itemOffsetPx: Int,
    itemSizePx: Int,
    viewportStartPx: Int,
    viewportEndPx: Int,
): Float? {
    val viewportPx = viewportEndPx - viewportStartPx
    if (viewportPx <= 0 || itemSizePx <= 0) return null
    // The item must be at least 1.1 viewports tall. A 1000px viewport needs an item of at least
    // 1100px.
    if (itemSizePx < viewportPx * LONG_ANSWER_MIN_VIEWPORTS) return null
    val itemTopInViewport = itemOffsetPx
    // Long keeps offset plus size from overflowing Int.
    val itemBottomInViewport = itemOffsetPx.toLong() + itemSizePx
    if (itemBottomInViewport <= viewportStartPx || itemTopInViewport >= viewportEndPx) return null
    val scrollableRangePx = (itemSizePx - viewportPx).coerceAtLeast(1)
    val scrolledPx = viewportStartPx - itemTopInViewport
    // Example: viewport 0..1000 and a 3000px item at offset -1000 give 1000 scrolled out of 2000,
    // so 0.5.
    return (scrolledPx.toFloat() / scrollableRangePx).coerceIn(0f, 1f)
}

/**
 * Approximate whole-conversation progress for lists whose exact total height is not known,
 * estimated from the visible item range. Returns null when the list cannot scroll at all and
 * the exact endpoints when it cannot scroll further in one direction.
 */
internal fun chatReadingScrollProgress(
    firstItemIndex: Int,
    firstItemOffsetPx: Int,
    firstItemSizePx: Int,
    lastItemIndex: Int,
    lastItemOffsetPx: Int,
    lastItemSizePx: Int,
    totalItemsCount: Int,
    viewportStartPx: Int,
    viewportEndPx: Int,
    canScrollBackward: Boolean,
    canScrollForward: Boolean,
): Float? {
    if (
        totalItemsCount <= 0 ||
        viewportEndPx <= viewportStartPx ||
        firstItemSizePx <= 0 ||
        lastItemSizePx <= 0
    ) {
        return null
    }
    // The edges return exact 0 or 1 instead of the estimate, so the ends always show as complete.
    if (!canScrollBackward && !canScrollForward) return null
    if (!canScrollBackward) return 0f
    if (!canScrollForward) return 1f
    val firstVisibleFraction =
        ((viewportStartPx - firstItemOffsetPx).toFloat() / firstItemSizePx).coerceIn(0f, 1f)
    val lastVisibleEndFraction =
        ((viewportEndPx - lastItemOffsetPx).toFloat() / lastItemSizePx).coerceIn(0f, 1f)
    val visibleStart = firstItemIndex + firstVisibleFraction
    val visibleSpan =
        (lastItemIndex + lastVisibleEndFraction - visibleStart)
            .coerceAtLeast(0.001f)
    val denominator =
        (totalItemsCount - visibleSpan).coerceAtLeast(0.001f)
    // Example: item 10 half above the viewport and item 14 fully shown give a start of 10.5 and a
    // span of 4.5. With 50 items that is 10.5 / 45.5, about 0.23.
    return (visibleStart / denominator).coerceIn(0f, 1f)
}

private const val LONG_ANSWER_MIN_CHARACTERS = 900
private const val LONG_ANSWER_MIN_LINES = 12
private const val LONG_ANSWER_MIN_VIEWPORTS = 1.1f
