/*
 * OkHttp callback for one voice transcription request, tied to a pinned session, the recorded
 * audio file and a request token. Both paths first check on the OkHttp thread whether the pinned
 * session is still active, then delete the audio file, then hop to the main thread. On the main
 * thread they touch the engine only if it still accepts this token; a stale token drops the
 * result. Only then is the active call cleared and the engine finished with a transcript or an
 * error.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AndroidVoiceRecognitionEngineTranscriptionCallback(
    private val file: File,
    private val engine: AndroidVoiceRecognitionEngine,
    private val expectedSession: AuthSessionSnapshot,
    private val token: Long,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        voiceRuntimeLog("transcription_network_failure", e.javaClass.simpleName)
        // Any exception from the session lookup counts as inactive, so a lost session reports
        // ServiceUnavailable rather than Network.
        val sessionActive = runCatching {
            isPinnedVoiceSessionActive(expectedSession, engine.currentSessionWithinDeadline())
        }.getOrDefault(false)
        // Deleted before the main-thread hop, so the file is removed even when the token turns out
        // to be stale.
        file.delete()
        engine.onMain {
            // A superseded request leaves the current activeCall untouched.
            if (engine.acceptsCallback(token)) {
                engine.activeCall = null
                engine.finishWithError(
                    token,
                    if (sessionActive) {
                        VoiceRecognitionError.Network
                    } else {
                        VoiceRecognitionError.ServiceUnavailable
                    },
                )
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        voiceRuntimeLog("transcription_response", "http=${response.code}")
        val sessionActive = runCatching {
            isPinnedVoiceSessionActive(expectedSession, engine.currentSessionWithinDeadline())
        }.getOrDefault(false)
        // When the session is gone the body is never read, only closed.
        val outcome = if (!sessionActive) {
            response.close()
            VoiceTranscriptionOutcome.Failure(VoiceRecognitionError.ServiceUnavailable)
        } else {
            response.use {
                // response.use closes the body on every path; any read or parse exception becomes
                // a Server error.
                runCatching {
                    parseVoiceTranscriptionResponse(
                        it.code,
                        readBoundedVoiceResponse(it),
                    )
                }.getOrElse {
                    VoiceTranscriptionOutcome.Failure(VoiceRecognitionError.Server)
                }
            }
        }
        file.delete()
        engine.onMain {
            if (!engine.acceptsCallback(token)) return@onMain
            engine.activeCall = null
            when (outcome) {
                is VoiceTranscriptionOutcome.Success -> engine.finishWithTranscript(token, outcome.text)
                is VoiceTranscriptionOutcome.Failure -> engine.finishWithError(token, outcome.error)
            }
        }
    }
}
