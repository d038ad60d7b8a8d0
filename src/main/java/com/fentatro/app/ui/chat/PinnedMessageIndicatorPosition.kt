/*
 * Holds an indicator's offset and extent, each given as a fraction.
 */
package com.fentatro.app.ui.chat

internal data class PinnedMessageIndicatorPosition(
    val offsetFraction: Float,
    val extentFraction: Float
)
