package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import java.io.IOException

/** The transcript of a server transcription response, or a failure when it holds none. */
internal fun voiceTranscriptResultFromResponse(statusCode: Int, payload: String?): Result<String> =
    when (val outcome = parseVoiceTranscriptionResponse(statusCode, payload.orEmpty())) {
        is VoiceTranscriptionOutcome.Success -> Result.success(outcome.text)
        is VoiceTranscriptionOutcome.Failure -> Result.failure(IOException("Voice transcription failed: ${outcome.error}"))
    }

/** The recognition error a transcription response without a transcript maps to. */
internal fun voiceTranscriptionHttpError(statusCode: Int): VoiceRecognitionError =
    (parseVoiceTranscriptionResponse(statusCode, "") as? VoiceTranscriptionOutcome.Failure)?.error
        ?: VoiceRecognitionError.NoMatch

/** The signed-in session the engine's transcription requests are tagged with. */
internal suspend fun currentSessionLookup(engine: AndroidVoiceRecognitionEngine): AuthSessionSnapshot =
    engine.networkEntryPoint.tokenStore().currentSession()
