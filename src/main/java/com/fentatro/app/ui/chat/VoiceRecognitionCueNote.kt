/*
 * One tone: a frequency in hertz and a duration in milliseconds.
 */
package com.fentatro.app.ui.chat

internal data class VoiceRecognitionCueNote(
    val frequencyHz: Double,
    val durationMillis: Int,
)
