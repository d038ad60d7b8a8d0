/*
 * Sets item caps and dp height bounds for the navigator; all are private except the query length
 * cap, which is internal.
 */
package com.fentatro.app.ui.chat

import kotlin.text.Regex

// Layout and search limits and the whitespace pattern used by the navigator.
private val NAVIGATOR_WHITESPACE = Regex("\\s+")

private const val MAX_VISIBLE_NAVIGATOR_HIGHLIGHTS = 3
private const val MAX_VISIBLE_NAVIGATOR_TOPICS = 4
private const val MAX_VISIBLE_NAVIGATOR_SEARCH_RESULTS = 20
private const val NAVIGATOR_HEADER_HEIGHT_DP = 64f
private const val NAVIGATOR_MIN_BODY_HEIGHT_DP = 180f
/**
 * Smaller than the 180 dp body minimum above.
 */
private const val NAVIGATOR_IME_MIN_BODY_HEIGHT_DP = 112f
private const val NAVIGATOR_MAX_BODY_HEIGHT_DP = 376f
private const val NAVIGATOR_MAX_SCREEN_HEIGHT_FRACTION = 0.58f
/**
 * Internal, so other files in this module can use this query cap.
 */
internal const val MAX_NAVIGATOR_SEARCH_QUERY_LENGTH = 128
