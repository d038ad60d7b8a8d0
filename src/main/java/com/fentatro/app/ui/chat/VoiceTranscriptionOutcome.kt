/*
 * Sealed result of a transcription: either Success with text or Failure with a
 * VoiceRecognitionError.
 */
package com.fentatro.app.ui.chat

internal sealed interface VoiceTranscriptionOutcome {
    data class Success(val text: String) : VoiceTranscriptionOutcome
    data class Failure(val error: VoiceRecognitionError) : VoiceTranscriptionOutcome
}
