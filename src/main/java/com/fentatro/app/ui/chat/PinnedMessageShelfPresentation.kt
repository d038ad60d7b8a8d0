/*
 * Pure helpers compute the pinned-message shelf's layout and navigation for the chat screen. The
 * shelf height steps up with font scale, and the clearance reserved under the shelf is derived
 * from that height. Selection, arrow navigation and swipe all resolve a pinned id from an ordered
 * id list; each falls back to the first entry and wraps around at the ends. Indicator geometry,
 * preview text, author labels and visibility flags are computed separately from their own inputs.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

const val PINNED_MESSAGE_SHELF_HEIGHT_DP = 52f

fun pinnedMessageShelfHeightDp(fontScale: Float): Float {
    // NaN or infinite scales fall back to 1, and scales below 1 are raised to 1, so small text
    // never shrinks the shelf below 52 dp.
    val safeFontScale = fontScale.takeIf { it.isFinite() }?.coerceAtLeast(1f) ?: 1f
    return when {
        safeFontScale >= 1.8f -> 68f
        safeFontScale >= 1.5f -> 60f
        else -> PINNED_MESSAGE_SHELF_HEIGHT_DP
    }
}

internal fun pinnedMessageShelfControlPolicy(
    availableWidthDp: Float,
    fontScale: Float,
): PinnedMessageShelfControlPolicy {
    val safeWidth = availableWidthDp.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f
    // The width is divided by the font scale. For example, 340 dp at scale 1.5 gives about 227,
    // which is not below 220 but is below 260, so the result is 28.
    val textBudget = safeWidth / (fontScale.takeIf { it.isFinite() }?.coerceAtLeast(1f) ?: 1f)
    return PinnedMessageShelfControlPolicy(
        when {
            safeWidth <= 300f -> 18f
            safeWidth <= 360f && textBudget < 220f -> 20f
            safeWidth <= 360f && textBudget < 260f -> 28f
            safeWidth <= 360f -> 40f
            textBudget < 300f -> 32f
            else -> 54f
        },
    )
}

internal fun pinnedMessageShelfSelection(
    messageIds: List<String>,
    requestedMessageId: String?,
): PinnedMessageShelfSelection? {
    if (messageIds.isEmpty()) return null
    // An unknown or null requested id selects index 0 instead of returning null.
    val requestedIndex = requestedMessageId?.let(messageIds::indexOf)?.takeIf { it >= 0 } ?: 0
    return PinnedMessageShelfSelection(
        messageId = messageIds[requestedIndex],
        index = requestedIndex,
        count = messageIds.size,
    )
}

internal fun adjacentPinnedMessageId(
    messageIds: List<String>,
    currentMessageId: String?,
    direction: Int,
): String? {
    if (messageIds.isEmpty()) return null
    val current = messageIds.indexOf(currentMessageId).takeIf { it >= 0 } ?: 0
    val step = if (direction < 0) -1 else 1
    // The mod call keeps the index non-negative, so with three ids, stepping back from index 0
    // wraps to index 2.
    val next = (current + step).mod(messageIds.size)
    return messageIds[next]
}

internal fun pinnedMessageIdAfterSwipe(
    messageIds: List<String>,
    currentMessageId: String?,
    dragDistancePx: Float,
    minDistancePx: Float,
): String? {
    if (messageIds.size <= 1 || !dragDistancePx.isFinite() || !minDistancePx.isFinite() || minDistancePx <= 0f) return null
    if (kotlin.math.abs(dragDistancePx) < minDistancePx) return null
    // A leftward (negative) drag moves to the next id and a rightward drag to the previous one.
    val direction = if (dragDistancePx < 0f) 1 else -1
    return adjacentPinnedMessageId(messageIds, currentMessageId, direction)
}

internal fun shouldSelectPinnedMessage(
    currentMessageId: String?,
    targetMessageId: String?,
): Boolean {
    return !targetMessageId.isNullOrBlank() && targetMessageId != currentMessageId
}

internal fun pinnedMessageIndicatorPosition(
    index: Int,
    count: Int,
): PinnedMessageIndicatorPosition {
    val safeCount = count.coerceAtLeast(1)
    val safeIndex = index.coerceIn(0, safeCount - 1)
    // The width fraction has a floor of 0.1875. With 10 pins the width is 0.1875, and index 9 gets
    // an offset of 0.8125, so the last thumb ends exactly at 1.
    val widthFraction = (1f / safeCount).coerceAtLeast(0.1875f).coerceAtMost(1f)
    val offsetFraction = if (safeCount == 1) {
        0f
    } else {
        safeIndex * (1f - widthFraction) / (safeCount - 1)
    }
    return PinnedMessageIndicatorPosition(
        offsetFraction,
        widthFraction,
    )
}

fun pinnedMessageShelfClearanceDp(messageCount: Int, fontScale: Float = 1f): Float {
    if (messageCount <= 0) return 0f
    // The clearance is 4 dp less than the shelf height, for example 48 at the default scale.
    return (pinnedMessageShelfHeightDp(fontScale) - 4f).coerceAtLeast(0f)
}

internal fun pinnedMessageShelfPreview(content: String): String {
    return content
        .trim()
        .replace(PinnedPreviewWhitespace, " ")
        .ifBlank { "Вложение" }
}

internal fun pinnedMessageShelfAuthorLabel(role: ChatMessage.Role): String {
    return when (role) {
        ChatMessage.Role.User -> "Вы"
        ChatMessage.Role.Assistant -> "Ермолай"
        ChatMessage.Role.System -> "Система"
    }
}

internal fun shouldOfferPinnedMessageBulkUnpin(pinnedCount: Int): Boolean {
    return pinnedCount > 1
}

internal fun shouldShowPinnedMessageShelf(
    pinnedCount: Int,
    centerPanelVisible: Boolean,
    voiceSurfaceVisible: Boolean,
): Boolean {
    return pinnedCount > 0 && !centerPanelVisible && !voiceSurfaceVisible
}

private val PinnedPreviewWhitespace = Regex("\\s+")
