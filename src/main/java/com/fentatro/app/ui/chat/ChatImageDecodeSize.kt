/*
 * Immutable pair of integer pixel dimensions, a width and a height.
 */
package com.fentatro.app.ui.chat

internal data class ChatImageDecodeSize(
    val widthPx: Int,
    val heightPx: Int,
)
