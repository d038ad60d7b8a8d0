@file:JvmName("StreamingTextPacerKt")

package com.fentatro.app.ui.chat

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

private const val TARGET_CATCH_UP_FRAMES = 6

private const val MIN_CODE_POINTS_PER_FRAME = 2

private const val MAX_CODE_POINTS_PER_FRAME = 96

private const val SMALL_BACKLOG_CODE_POINTS = 6

/**
 * Chooses how much received text to reveal in one pacer tick. Small backlogs are revealed at once,
 * while large bursts catch up within a few frames.
 */
internal fun adaptiveStreamingRevealCodePoints(remainingCodePoints: Int): Int {
    require(remainingCodePoints >= 0)
    // Backlogs of up to six code points are shown in a single frame.
    if (remainingCodePoints <= SMALL_BACKLOG_CODE_POINTS) return remainingCodePoints

    // Ceiling division spreads the backlog over about six frames. For example, 30 remaining gives
    // 5 per frame, 7 gives 2, and 1000 gives 167, capped to 96.
    return ((remainingCodePoints + TARGET_CATCH_UP_FRAMES - 1) / TARGET_CATCH_UP_FRAMES)
        .coerceIn(MIN_CODE_POINTS_PER_FRAME, MAX_CODE_POINTS_PER_FRAME)
        .coerceAtMost(remainingCodePoints)
}

/**
 * Removes an unpaired high surrogate from a growing tail, so half of a surrogate pair is never
 * shown before the low surrogate arrives.
 */
fun streamingSafeVisibleText(text: String): String {
    return text.substring(0, streamingSafeVisibleEnd(text))
}

internal fun streamingSafeVisibleEnd(text: String): Int {
    // Only the final char is checked, since the tail is the only place a pair can still be
    // incomplete.
    val lastHighSurrogate = text.lastOrNull()?.isHighSurrogate() == true
    return text.length - if (lastHighSurrogate) 1 else 0
}

/**
 * True when index falls between the high and low halves of one pair.
 */
internal fun String.splitsSurrogatePairAt(index: Int): Boolean {
    return index > 0 && index < length && this[index - 1].isHighSurrogate() && this[index].isLowSurrogate()
}
