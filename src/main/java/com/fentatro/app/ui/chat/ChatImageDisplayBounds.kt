/*
 * Immutable pair of floating-point width and height values.
 */
package com.fentatro.app.ui.chat

internal data class ChatImageDisplayBounds(
    val width: Float,
    val height: Float,
)
