/*
 * Holds one band as start and end fractions, compared by value.
 */
package com.fentatro.app.ui.chat

internal data class ChatHeaderGenerationBand(
    val startFraction: Float,
    val endFraction: Float,
)
