/*
 * Holds two silence durations in milliseconds, one for before speech and one for after speech.
 */
package com.fentatro.app.ui.chat

data class VoiceTranscriptionTiming(
    val initialSilenceMillis: Long,
    val postSpeechSilenceMillis: Long
)
