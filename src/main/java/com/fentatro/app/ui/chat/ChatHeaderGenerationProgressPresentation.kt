/*
 * Holds what the header's generation progress bar needs to draw: a fill state, an optional percent
 * and label, a fill fraction, and dp sizing and alpha defaults.
 */
package com.fentatro.app.ui.chat

internal data class ChatHeaderGenerationProgressPresentation(
    val state: ChatHeaderGenerationFillState,
    val progressPercent: Int?,
    val label: String?,
    val fillFraction: Float,
    val topInsetDp: Float = 0f,
    val horizontalInsetDp: Float = 10f,
    val barHeightDp: Float = 5f,
    val trackAlpha: Float = 1f,
    val fillAlpha: Float = 1f,
)
