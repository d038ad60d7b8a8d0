/*
 * Holds one paging outcome: end flag, auto-load flag, stalled-page count.
 */
package com.fentatro.app.ui.media

data class MediaPageProgressDecision(
    val endReached: Boolean,
    val autoLoadNext: Boolean,
    val noProgressPages: Int
)
