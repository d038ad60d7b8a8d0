/*
 * Supports chat voice input by choosing Android SpeechRecognizer backends, recording compressed
 * audio with MediaRecorder, and preparing raw PCM16 audio and server replies for transcription.
 * createPreferredPlatformRecognizer tries the on-device recognizer before the standard one.
 * Platform error codes become VoiceRecognitionError values, and the fallback predicates then
 * decide whether to retry on the standard backend or on the server. startWebmRecorder walks
 * transport and audio-source candidates until one starts. The PCM helpers compute frame sizes,
 * peak and clipped RMS levels, linear resampling, little-endian bytes and a 44-byte WAV header.
 * Server replies are read under a 128 KiB cap and parsed into a transcript or a mapped error.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.annotation.VisibleForTesting
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.isMatchingActiveSession
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sqrt
import okhttp3.Response

/**
 * Matches the canonical header pcm16WavHeader writes: 12 bytes of RIFF/WAVE, a 24-byte fmt chunk
 * and an 8-byte data chunk header, 44 in total.
 */
@VisibleForTesting
internal const val PCM16_WAV_HEADER_BYTES = 44

@VisibleForTesting
internal const val VOICE_PLATFORM_ACTIVE_UTTERANCE_TIMEOUT_MILLIS = 20_000L

@VisibleForTesting
internal const val VOICE_PLATFORM_HARD_TIMEOUT_MILLIS = 70_000L

@VisibleForTesting
internal const val VOICE_PLATFORM_RESULT_TIMEOUT_MILLIS = 5_000L

private const val VOICE_RUNTIME_LOG_TAG = "FentatroVoice"

/**
 * Compared against the 0..1 scale of platformVoiceLevel, so 0.08 corresponds to an rmsDb of 0.08 *
 * 12 - 2 = -1.04.
 */
@VisibleForTesting
internal const val VOICE_PLATFORM_ACTIVITY_LEVEL_THRESHOLD = 0.08f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_SAMPLE_RATE_HZ = 16_000

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_NATIVE_SAMPLE_RATE_HZ = 48_000

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_FALLBACK_SAMPLE_RATE_HZ = 44_100

/**
 * pcmCaptureCandidates takes these rates in this order, so 16 kHz is tried first, then 48 kHz,
 * then 44.1 kHz.
 */
internal val VOICE_TRANSCRIPTION_SAMPLE_RATE_CANDIDATES = listOf(
    VOICE_TRANSCRIPTION_SAMPLE_RATE_HZ,
    VOICE_TRANSCRIPTION_NATIVE_SAMPLE_RATE_HZ,
    VOICE_TRANSCRIPTION_FALLBACK_SAMPLE_RATE_HZ,
)

/**
 * voiceTranscriptionFrameSamples turns this into a sample count, for example 1280 samples per
 * frame at 16 kHz.
 */
@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_FRAME_MILLIS = 80

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_LEVEL_POLL_MILLIS = 80L

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_EMPTY_READ_POLL_MILLIS = 12L

/**
 * voiceTranscriptionTiming pairs these no-speech limits with the silence limits below: 8 s for
 * dictation and 60 s for conversation.
 */
@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_DICTATION_NO_SPEECH_MILLIS = 8_000L

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_CONVERSATION_NO_SPEECH_MILLIS = 60_000L

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_DICTATION_SILENCE_MILLIS = 1_500L

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_CONVERSATION_SILENCE_MILLIS = 800L

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_MAX_DURATION_MILLIS = 90_000L

/**
 * voicePcmPreRollCapacitySamples converts this to samples, for example 9600 at 16 kHz or 28800 at
 * 48 kHz.
 */
@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_PRE_SPEECH_RING_MILLIS = 600

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_REQUIRED_START_FRAMES = 2

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_REQUIRED_CONTINUATION_FRAMES = 2

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_BARGE_IN_SILENCE_MILLIS = 650L

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_INITIAL_NOISE_FLOOR = 0.0025f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_MAX_NOISE_FLOOR = 0.025f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_NOISE_RISE_SMOOTHING = 0.08f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_NOISE_FALL_SMOOTHING = 0.16f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_NOISE_LEARNING_STEP = 0.003f

/**
 * Each start threshold is stricter than its continue counterpart: RMS 0.0075 versus 0.0045, peak
 * 0.05 versus 0.035, multiplier 2.0 versus 1.25 and margin 0.002 versus 0.0015.
 */
@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_START_RMS_THRESHOLD = 0.0075f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_START_PEAK_THRESHOLD = 0.05f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_START_NOISE_MULTIPLIER = 2.0f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_START_NOISE_MARGIN = 0.002f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_CONTINUE_RMS_THRESHOLD = 0.0045f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_CONTINUE_PEAK_THRESHOLD = 0.035f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_CONTINUE_NOISE_MULTIPLIER = 1.25f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_CONTINUE_NOISE_MARGIN = 0.0015f

/**
 * pcm16RobustRmsLevel clips each sample to round(32767 * 0.25) = 8192, which caps the RMS result
 * at 8192 / 32768 = 0.25.
 */
@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_RMS_SAMPLE_CLIP = 0.25f

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_FILE_EXTENSION = ".webm"

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_MIME = "audio/webm"

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_CACHE_DIRECTORY = "voice_transcription"

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_FALLBACK_FILE_EXTENSION = ".m4a"

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_FALLBACK_MIME = "audio/mp4"

/**
 * 10 MiB, or 10,485,760 bytes; voiceTranscriptionMaxPcmBytes subtracts the 44-byte WAV header from
 * it.
 */
@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_MAX_FILE_BYTES = 10L * 1024L * 1024L

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_MIN_FILE_BYTES = 256L

/**
 * 256 bytes of PCM16 is 128 samples, which is 8 ms at 16 kHz.
 */
private const val VOICE_TRANSCRIPTION_MIN_PCM_BYTES = 256L

/**
 * Six hours, or 21,600,000 ms; cleanupStaleVoiceCaptures deletes cached captures whose age exceeds
 * this.
 */
@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_STALE_FILE_MILLIS = 6L * 60L * 60L * 1000L

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_READY_TIMEOUT_MILLIS = 8_000L

@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_SESSION_LOOKUP_TIMEOUT_MILLIS = 3_000L

private const val VOICE_TRANSCRIPTION_CONNECT_TIMEOUT_MILLIS = 10_000L

private const val VOICE_TRANSCRIPTION_READ_TIMEOUT_MILLIS = 60_000L

private const val VOICE_TRANSCRIPTION_WRITE_TIMEOUT_MILLIS = 30_000L

private const val VOICE_TRANSCRIPTION_CALL_TIMEOUT_MILLIS = 90_000L

/**
 * 128 KiB, or 131,072 bytes; readBoundedVoiceResponse enforces it both against the declared length
 * and while streaming.
 */
private const val VOICE_TRANSCRIPTION_MAX_RESPONSE_BYTES = 128 * 1024

/**
 * Passed to setAudioEncodingBitRate for both the Opus and the AAC transports in startWebmRecorder.
 */
@VisibleForTesting
internal const val VOICE_TRANSCRIPTION_BIT_RATE = 32_000

// Runtime logging is a no-op in this build.
internal fun voiceRuntimeLog(stage: String, detail: String? = null) {
}

/**
 * On API 31 and later the context-taking constructor is used; older releases only have the
 * deprecated no-argument constructor.
 */
private fun newVoiceMediaRecorder(context: Context): MediaRecorder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
    } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
    }

/**
 * A capture that has actually started is finalized so its audio can still be used, while one that
 * never started is simply cancelled.
 */
internal fun voiceRecognitionStopAction(recordingStarted: Boolean): VoiceRecognitionStopAction =
    if (recordingStarted) {
        VoiceRecognitionStopAction.FinalizeCapture
    } else {
        VoiceRecognitionStopAction.CancelPending
    }

/**
 * Delegates with the expected token standing in as the callback token, so the readiness timeout
 * fires under exactly the same token and closed-state rules as an accepted platform callback.
 */
@VisibleForTesting
internal fun shouldFireVoiceRecognitionReadinessTimeout(
    activeToken: Long?,
    expectedToken: Long,
    latestToken: Long,
    closed: Boolean,
): Boolean = shouldAcceptVoicePlatformCallback(
    activeToken = activeToken,
    callbackToken = expectedToken,
    latestToken = latestToken,
    closed = closed,
)

/**
 * Dictation waits 8 s for speech and ends after 1.5 s of silence. Conversation waits 60 s and ends
 * after 0.8 s, or after 0.65 s in barge-in mode. bargeInMode is ignored for dictation.
 */
@VisibleForTesting
internal fun voiceTranscriptionTiming(
    mode: VoiceRecognitionCaptureMode,
    bargeInMode: Boolean,
): VoiceTranscriptionTiming = when (mode) {
    VoiceRecognitionCaptureMode.OrdinaryDictation -> VoiceTranscriptionTiming(
        initialSilenceMillis = VOICE_TRANSCRIPTION_DICTATION_NO_SPEECH_MILLIS,
        postSpeechSilenceMillis = VOICE_TRANSCRIPTION_DICTATION_SILENCE_MILLIS,
    )
    VoiceRecognitionCaptureMode.Conversation -> VoiceTranscriptionTiming(
        initialSilenceMillis = VOICE_TRANSCRIPTION_CONVERSATION_NO_SPEECH_MILLIS,
        postSpeechSilenceMillis = if (bargeInMode) {
            VOICE_TRANSCRIPTION_BARGE_IN_SILENCE_MILLIS
        } else {
            VOICE_TRANSCRIPTION_CONVERSATION_SILENCE_MILLIS
        },
    )
}

/**
 * MIC is listed before VOICE_RECOGNITION, so PCM candidates try the plain microphone source first.
 */
@VisibleForTesting
internal fun pcmAudioSourceCandidates(): List<Int> = listOf(
    MediaRecorder.AudioSource.MIC,
    MediaRecorder.AudioSource.VOICE_RECOGNITION,
)

@VisibleForTesting
internal fun webmAudioSourceCandidates(): List<Int> = listOf(
    MediaRecorder.AudioSource.MIC,
    MediaRecorder.AudioSource.VOICE_RECOGNITION,
)

/**
 * Passing API 29 always yields the WebM/Opus contract as the first entry, whatever the running
 * device's API level.
 */
@VisibleForTesting
internal fun voiceWebmTransportContract(): VoiceWebmTransportContract =
    voiceMediaTransportCandidates(Build.VERSION_CODES.Q).first()

/**
 * WebM/Opus is offered only from API 29 (Q). MPEG-4/AAC is always appended last, so the list is
 * never empty and AAC is the final fallback.
 */
@VisibleForTesting
internal fun voiceMediaTransportCandidates(apiLevel: Int): List<VoiceWebmTransportContract> = buildList {
    if (apiLevel >= Build.VERSION_CODES.Q) {
        add(
            VoiceWebmTransportContract(
                outputFormat = MediaRecorder.OutputFormat.WEBM,
                audioEncoder = MediaRecorder.AudioEncoder.OPUS,
                fileExtension = VOICE_TRANSCRIPTION_FILE_EXTENSION,
                mimeType = VOICE_TRANSCRIPTION_MIME,
                containerLabel = "webm",
                codecLabel = "opus",
            ),
        )
    }
    add(
        VoiceWebmTransportContract(
            outputFormat = MediaRecorder.OutputFormat.MPEG_4,
            audioEncoder = MediaRecorder.AudioEncoder.AAC,
            fileExtension = VOICE_TRANSCRIPTION_FALLBACK_FILE_EXTENSION,
            mimeType = VOICE_TRANSCRIPTION_FALLBACK_MIME,
            containerLabel = "mpeg4",
            codecLabel = "aac",
        ),
    )
}

/**
 * Tries every transport in order, and within it every audio source, giving each attempt its own
 * temp file named voice-<token>-<random><extension>. The first recorder that starts is returned,
 * and the caller then owns both the recorder and the file. A failed attempt is stopped, reset,
 * released and its file deleted. Returns null when nothing starts, when shouldContinue turns
 * false, or as soon as a temp file cannot be created.
 */
@VisibleForTesting
internal fun startWebmRecorder(
    context: Context,
    directory: File,
    token: Long,
    apiLevel: Int = Build.VERSION.SDK_INT,
    shouldContinue: () -> Boolean = { true },
): StartedWebmRecorder? {
    val transports = voiceMediaTransportCandidates(apiLevel)
    for (transport in transports) {
        for (source in webmAudioSourceCandidates()) {
            if (!shouldContinue()) return null
            // A temp-file failure ends the whole search with null instead of moving on to the next
            // candidate.
            val file = runCatching {
                File.createTempFile(
                    "voice-$token-",
                    transport.fileExtension,
                    directory,
                )
            }.getOrNull() ?: return null
            val recorder = runCatching { newVoiceMediaRecorder(context) }.getOrNull()
            if (recorder == null) {
                file.delete()
                continue
            }
            val started = runCatching {
                recorder.setAudioSource(source)
                recorder.setOutputFormat(transport.outputFormat)
                recorder.setAudioEncoder(transport.audioEncoder)
                recorder.setAudioChannels(1)
                recorder.setAudioEncodingBitRate(VOICE_TRANSCRIPTION_BIT_RATE)
                recorder.setOutputFile(file.absolutePath)
                recorder.prepare()
                // If the capture was cancelled during prepare, check throws IllegalStateException
                // inside runCatching. That routes the attempt into the teardown below, and the
                // next loop pass then returns null at the shouldContinue check.
                check(shouldContinue())
                recorder.start()
            }
            if (started.isSuccess) {
                return StartedWebmRecorder(
                    recorder = recorder,
                    audioSource = source,
                    file = file,
                    transport = transport,
                )
            }
            // Each teardown call is wrapped on its own, so stop throwing on a recorder that never
            // started still lets reset, release and the file deletion run.
            runCatching { recorder.stop() }
            runCatching { recorder.reset() }
            runCatching { recorder.release() }
            file.delete()
        }
    }
    return null
}

/**
 * Source-major order over two sources and three rates gives six candidates: MIC at 16k, 48k and
 * 44.1k, then VOICE_RECOGNITION at the same three rates.
 */
@VisibleForTesting
internal fun pcmCaptureCandidates(): List<VoicePcmCaptureCandidate> = buildList {
    for (source in pcmAudioSourceCandidates()) {
        for (sampleRate in VOICE_TRANSCRIPTION_SAMPLE_RATE_CANDIDATES) {
            add(VoicePcmCaptureCandidate(audioSource = source, sampleRateHz = sampleRate))
        }
    }
}

/**
 * requireOnDevice takes precedence, so it reports OnDeviceUnavailable even when permission is also
 * missing. Null means capture may start.
 */
@VisibleForTesting
internal fun voiceCaptureStartError(
    requireOnDevice: Boolean,
    permissionGranted: Boolean,
): VoiceRecognitionError? = when {
    requireOnDevice -> VoiceRecognitionError.OnDeviceUnavailable
    !permissionGranted -> VoiceRecognitionError.PermissionDenied
    else -> null
}

/**
 * Lists the errors for which server transcription is worth trying. Any other error, such as
 * NoSpeech, NoMatch or PermissionDenied, returns false.
 */
@VisibleForTesting
internal fun shouldUseServerVoiceFallback(error: VoiceRecognitionError): Boolean = when (error) {
    VoiceRecognitionError.Network,
    VoiceRecognitionError.Audio,
    VoiceRecognitionError.Client,
    VoiceRecognitionError.ServiceUnavailable,
    VoiceRecognitionError.LanguageUnsupported,
    VoiceRecognitionError.LanguageUnavailable,
    VoiceRecognitionError.Server,
    VoiceRecognitionError.Busy,
    VoiceRecognitionError.TooManyRequests,
    VoiceRecognitionError.Unknown,
    -> true
    else -> false
}

/**
 * After a terminal callback the recognizer has already finished, so it is only destroyed. Every
 * other reason cancels the in-flight session before destroying it.
 */
@VisibleForTesting
internal fun voicePlatformTeardownMode(reason: VoicePlatformTeardownReason): VoicePlatformTeardownMode = when (reason) {
    VoicePlatformTeardownReason.TerminalCallback -> VoicePlatformTeardownMode.DestroyOnly
    VoicePlatformTeardownReason.ExplicitAbort,
    VoicePlatformTeardownReason.Replacement,
    VoicePlatformTeardownReason.StuckWatchdog,
    -> VoicePlatformTeardownMode.CancelAndDestroy
}

/**
 * On-device comes first only when standardOnly is false, the API level is at least 31 and the
 * backend is available. Standard follows whenever it is available. With neither available the list
 * is empty.
 */
@VisibleForTesting
internal fun voicePlatformBackendOrder(
    apiLevel: Int,
    onDeviceAvailable: Boolean,
    standardAvailable: Boolean,
    standardOnly: Boolean = false,
): List<VoicePlatformBackend> = buildList {
    if (!standardOnly && apiLevel >= 31 && onDeviceAvailable) add(VoicePlatformBackend.OnDevice)
    if (standardAvailable) add(VoicePlatformBackend.Standard)
}

/**
 * Narrower than shouldUseServerVoiceFallback: it requires that no utterance was heard and that
 * standard was not yet tried, and it excludes Network, Audio, Busy, TooManyRequests and Unknown.
 */
@VisibleForTesting
internal fun shouldFallbackOnDeviceToStandard(
    error: VoiceRecognitionError,
    utteranceObserved: Boolean,
    standardAttempted: Boolean,
): Boolean = !utteranceObserved && !standardAttempted && when (error) {
    VoiceRecognitionError.Client,
    VoiceRecognitionError.ServiceUnavailable,
    VoiceRecognitionError.LanguageUnsupported,
    VoiceRecognitionError.LanguageUnavailable,
    VoiceRecognitionError.Server,
    -> true
    else -> false
}

/**
 * Any exception from an availability query counts as unavailable. Backends are tried in
 * voicePlatformBackendOrder and the first recognizer created is returned. onDeviceCreationFailed
 * is true when on-device creation threw before a standard recognizer was obtained. Returns null if
 * nothing could be created.
 */
internal fun createPreferredPlatformRecognizer(context: Context, standardOnly: Boolean): CreatedPlatformRecognizer? {
    var onDeviceCreateFailed = false
    val onDeviceAvailable = (if (!standardOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        runCatching {
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        }.getOrDefault(false)
    } else {
        false
    })
    val standardAvailable = runCatching {
        SpeechRecognizer.isRecognitionAvailable(context)
    }.getOrDefault(false)
    voicePlatformBackendOrder(
        apiLevel = Build.VERSION.SDK_INT,
        onDeviceAvailable = onDeviceAvailable,
        standardAvailable = standardAvailable,
        standardOnly = standardOnly,
    ).forEach { backend ->
        val recognizer = runCatching {
            // The explicit API 31 check keeps createOnDeviceSpeechRecognizer unreachable on older
            // releases. On those releases a null result is treated as an on-device creation
            // failure.
            when (backend) {
                VoicePlatformBackend.OnDevice ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
                    } else {
                        null
                    }
                VoicePlatformBackend.Standard ->
                    SpeechRecognizer.createSpeechRecognizer(context)
            }
        }.getOrNull()
        if (recognizer == null && backend == VoicePlatformBackend.OnDevice) {
            onDeviceCreateFailed = true
        }
        if (recognizer != null) {
            return CreatedPlatformRecognizer(
                recognizer = recognizer,
                backend = backend,
                onDeviceCreationFailed = onDeviceCreateFailed,
            )
        }
    }
    return null
}

/**
 * Both network codes collapse to Network and both server codes to Server. Any code not listed maps
 * to Unknown.
 */
@VisibleForTesting
internal fun platformVoiceRecognitionError(errorCode: Int): VoiceRecognitionError = when (errorCode) {
    SpeechRecognizer.ERROR_NETWORK,
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    -> VoiceRecognitionError.Network

    SpeechRecognizer.ERROR_AUDIO -> VoiceRecognitionError.Audio
    SpeechRecognizer.ERROR_SERVER,
    SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
    -> VoiceRecognitionError.Server

    SpeechRecognizer.ERROR_CLIENT -> VoiceRecognitionError.Client
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> VoiceRecognitionError.NoSpeech
    SpeechRecognizer.ERROR_NO_MATCH -> VoiceRecognitionError.NoMatch
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> VoiceRecognitionError.Busy
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> VoiceRecognitionError.PermissionDenied
    SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> VoiceRecognitionError.TooManyRequests
    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> VoiceRecognitionError.LanguageUnsupported
    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> VoiceRecognitionError.LanguageUnavailable
    SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT -> VoiceRecognitionError.ServiceUnavailable
    else -> VoiceRecognitionError.Unknown
}

/**
 * Linearly maps rmsDb from -2..10 to 0..1. For example, 4 dB gives (4 + 2) / 12 = 0.5, and
 * anything at or below -2 dB gives 0.
 */
@VisibleForTesting
internal fun platformVoiceLevel(rmsDb: Float): Float = ((rmsDb + 2f) / 12f).coerceIn(0f, 1f)

/**
 * A timeout after speech was heard means nothing was recognized (NoMatch), and one before any
 * speech means NoSpeech.
 */
@VisibleForTesting
internal fun platformRecognitionTimeoutError(speechObserved: Boolean): VoiceRecognitionError =
    if (speechObserved) VoiceRecognitionError.NoMatch else VoiceRecognitionError.NoSpeech

/**
 * Uses only the first, top-ranked hypothesis. A null bundle, a missing or empty list, or a blank
 * result all yield null.
 */
internal fun platformRecognitionTranscript(results: Bundle?): String? =
    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull()
        ?.trim()
        ?.takeIf(String::isNotBlank)

@VisibleForTesting
internal fun isPinnedVoiceSessionActive(
    expected: AuthSessionSnapshot,
    current: AuthSessionSnapshot,
): Boolean = isMatchingActiveSession(expected, current)

/**
 * A session counts as authenticated only when its access token is non-null and not blank.
 */
@VisibleForTesting
internal fun isAuthenticatedVoiceSession(session: AuthSessionSnapshot): Boolean =
    !session.accessToken.isNullOrBlank()

/**
 * Computes the rate times the duration in Long to avoid Int overflow, then caps the result at
 * Int.MAX_VALUE. Non-positive inputs give 0, for example 16000 Hz over 600 ms gives 9600.
 */
@VisibleForTesting
internal fun voicePcmPreRollCapacitySamples(sampleRateHz: Int, durationMillis: Int = VOICE_TRANSCRIPTION_PRE_SPEECH_RING_MILLIS): Int {
    if (sampleRateHz <= 0 || durationMillis <= 0) return 0
    return (sampleRateHz.toLong() * durationMillis / 1_000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * Linear interpolation between neighbouring samples. Empty input or a non-positive rate returns an
 * empty array, and equal rates return a copy. Output values are rounded and clamped to the 16-bit
 * range.
 */
@VisibleForTesting
internal fun resamplePcm16Mono(
    samples: ShortArray,
    sourceSampleRateHz: Int,
    targetSampleRateHz: Int,
): ShortArray {
    if (samples.isEmpty() || sourceSampleRateHz <= 0 || targetSampleRateHz <= 0) return ShortArray(0)
    if (sourceSampleRateHz == targetSampleRateHz) return samples.copyOf()
    // Rounds the length half up in integer math. For 4800 samples from 48 kHz to 16 kHz: (4800 *
    // 16000 + 24000) / 48000 = 1600. The result is never below 1.
    val targetLength = ((samples.size.toLong() * targetSampleRateHz + sourceSampleRateHz / 2L) / sourceSampleRateHz)
        .coerceIn(1L, Int.MAX_VALUE.toLong())
        .toInt()
    return ShortArray(targetLength) { target ->
        val sourcePosition = target.toDouble() * sourceSampleRateHz / targetSampleRateHz
        // Clamping left to lastIndex makes right equal left at the tail, so the difference term is
        // zero and any oversize fraction cannot push past the last sample.
        val left = sourcePosition.toInt().coerceIn(0, samples.lastIndex)
        val right = (left + 1).coerceAtMost(samples.lastIndex)
        val fraction = sourcePosition - left
        val interpolated = samples[left] + (samples[right] - samples[left]) * fraction
        interpolated.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }
}

/**
 * Takes the largest absolute value among the first count samples, with count clamped to the array,
 * divided by 32768. A sample of -32768 therefore reports exactly 1.0.
 */
@VisibleForTesting
internal fun pcm16PeakLevel(samples: ShortArray, count: Int): Float {
    val sampleCount = count.coerceIn(0, samples.size)
    if (sampleCount == 0) return 0f
    var peak = 0
    for (index in 0 until sampleCount) {
        peak = maxOf(peak, kotlin.math.abs(samples[index].toInt()))
    }
    return (peak / 32_768f).coerceIn(0f, 1f)
}

/**
 * Returns null to suppress the error when the read failure follows a stop request, a stale token
 * or a cancellation. Otherwise a permission failure becomes PermissionDenied and any other failure
 * becomes Audio.
 */
@VisibleForTesting
internal fun voicePcmReadFailureError(
    failure: VoicePcmReadFailure,
    stopRequested: Boolean,
    tokenCurrent: Boolean,
    cancelled: Boolean,
): VoiceRecognitionError? {
    if (stopRequested || !tokenCurrent || cancelled) return null
    return if (failure == VoicePcmReadFailure.Permission) {
        VoiceRecognitionError.PermissionDenied
    } else {
        VoiceRecognitionError.Audio
    }
}

/**
 * Each amplitude is clipped to 8192 before squaring, so one loud burst cannot inflate the level.
 * For example, samples of 16384 are clipped to 8192 and give sqrt(0.0625) = 0.25.
 */
@VisibleForTesting
internal fun pcm16RobustRmsLevel(samples: ShortArray, count: Int): Float {
    val sampleCount = count.coerceIn(0, samples.size)
    if (sampleCount == 0) return 0f
    var energy = 0.0
    val clipAmplitude = (Short.MAX_VALUE * VOICE_TRANSCRIPTION_RMS_SAMPLE_CLIP)
        .roundToInt()
        .coerceIn(1, Short.MAX_VALUE.toInt())
    for (index in 0 until sampleCount) {
        val amplitude = kotlin.math.abs(samples[index].toInt()).coerceAtMost(clipAmplitude)
        val normalized = amplitude / 32_768.0
        energy += normalized * normalized
    }
    return sqrt(energy / sampleCount).toFloat().coerceIn(0f, 1f)
}

/**
 * Writes each sample as low byte then high byte, for example -2 (0xFFFE) becomes 0xFE, 0xFF. count
 * is clamped to both the samples and half the destination size, and the return value is the number
 * of bytes written.
 */
@VisibleForTesting
internal fun encodePcm16LittleEndian(
    samples: ShortArray,
    count: Int,
    destination: ByteArray,
): Int {
    val sampleCount = count.coerceIn(0, minOf(samples.size, destination.size / 2))
    for (index in 0 until sampleCount) {
        val sample = samples[index].toInt()
        val byteIndex = index * 2
        destination[byteIndex] = (sample and 0xff).toByte()
        destination[byteIndex + 1] = ((sample ushr 8) and 0xff).toByte()
    }
    return sampleCount * 2
}

/**
 * require throws IllegalArgumentException for a byte count outside 0..Int.MAX_VALUE or for a
 * non-positive rate or channel count.
 */
@VisibleForTesting
internal fun pcm16WavHeader(
    pcmByteCount: Long,
    sampleRateHz: Int = VOICE_TRANSCRIPTION_SAMPLE_RATE_HZ,
    channelCount: Int = 1,
): ByteArray {
    require(pcmByteCount in 0L..Int.MAX_VALUE.toLong())
    require(sampleRateHz > 0)
    require(channelCount > 0)
    val bytesPerSample = 2
    val buffer = ByteBuffer.allocate(PCM16_WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("RIFF".toByteArray(Charsets.US_ASCII))
    // The RIFF size counts everything after this field: the remaining 36 header bytes plus the
    // data.
    buffer.putInt((36L + pcmByteCount).toInt())
    buffer.put("WAVE".toByteArray(Charsets.US_ASCII))
    buffer.put("fmt ".toByteArray(Charsets.US_ASCII))
    buffer.putInt(16)
    buffer.putShort(1.toShort())
    buffer.putShort(channelCount.toShort())
    buffer.putInt(sampleRateHz)
    // Byte rate is rate times channels times 2, for example 16000 * 1 * 2 = 32000 bytes per second
    // for mono 16 kHz.
    buffer.putInt(sampleRateHz * channelCount * bytesPerSample)
    buffer.putShort((channelCount * bytesPerSample).toShort())
    buffer.putShort(16.toShort())
    buffer.put("data".toByteArray(Charsets.US_ASCII))
    buffer.putInt(pcmByteCount.toInt())
    return buffer.array()
}

/**
 * A negative byte count is treated as 0, so the size is never below the 44-byte header.
 */
@VisibleForTesting
internal fun pcm16WavFileSize(pcmByteCount: Long): Long =
    PCM16_WAV_HEADER_BYTES.toLong() + pcmByteCount.coerceAtLeast(0L)

/**
 * Computes rate * 80 / 1000 with a minimum of one sample, for example 44100 Hz gives 3528 samples.
 */
@VisibleForTesting
internal fun voiceTranscriptionFrameSamples(sampleRateHz: Int): Int =
    (sampleRateHz.coerceAtLeast(1) * VOICE_TRANSCRIPTION_FRAME_MILLIS / 1_000).coerceAtLeast(1)

/**
 * Takes the smaller of 90 s of mono PCM16 and the 10 MiB limit minus the header. At 16 kHz that is
 * 2,880,000 bytes and at 48 kHz 8,640,000 bytes, both under 10,485,716, so duration is the binding
 * limit at every candidate rate.
 */
@VisibleForTesting
internal fun voiceTranscriptionMaxPcmBytes(sampleRateHz: Int): Long =
    minOf(
        sampleRateHz.coerceAtLeast(1).toLong() * 2L * VOICE_TRANSCRIPTION_MAX_DURATION_MILLIS / 1_000L,
        VOICE_TRANSCRIPTION_MAX_FILE_BYTES - PCM16_WAV_HEADER_BYTES,
    )

/**
 * A blank body, invalid JSON or a non-object root all leave root null. A 2xx response then becomes
 * NoMatch unless a non-blank string transcript is found. Error statuses are mapped by code, and
 * the reason field is consulted only for 400 and 422, where an unlisted reason falls back to
 * Client. Any other status, such as a 3xx, becomes Unknown.
 */
@VisibleForTesting
internal fun parseVoiceTranscriptionResponse(statusCode: Int, payload: String): VoiceTranscriptionOutcome {
    val root = payload
        .takeIf(String::isNotBlank)
        ?.let { body ->
            runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
        }
    if (statusCode in 200..299) {
        return root.voiceString("text", "transcript", "transcription")?.trim()
            ?.takeIf(String::isNotBlank)
            ?.let(VoiceTranscriptionOutcome::Success)
            ?: VoiceTranscriptionOutcome.Failure(VoiceRecognitionError.NoMatch)
    }
    val reason = root.voiceString("reason", "error", "message")?.trim()?.lowercase(Locale.ROOT).orEmpty()
    val error = when {
        statusCode == 408 -> VoiceRecognitionError.Network
        statusCode == 429 -> VoiceRecognitionError.TooManyRequests
        statusCode in 500..599 -> VoiceRecognitionError.Server
        statusCode == 401 || statusCode == 403 || statusCode == 404 ->
            VoiceRecognitionError.ServiceUnavailable
        statusCode == 400 || statusCode == 422 -> when (reason) {
            "no_speech", "audio_too_short" ->
                VoiceRecognitionError.NoSpeech
            "unrecognized_audio", "transcription_failed" ->
                VoiceRecognitionError.NoMatch
            "invalid_audio", "missing_audio" ->
                VoiceRecognitionError.Client
            else -> VoiceRecognitionError.Client
        }
        else -> VoiceRecognitionError.Unknown
    }
    return VoiceTranscriptionOutcome.Failure(error)
}

/**
 * Returns the first key whose value is a JSON string. Numbers, booleans, nulls, objects and arrays
 * are skipped, and a null receiver returns null.
 */
private fun JsonObject?.voiceString(vararg keys: String): String? {
    val objectValue = this ?: return null
    return keys.firstNotNullOfOrNull { key ->
        objectValue.get(key)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
    }
}

/**
 * First rejects a declared Content-Length above 128 KiB. An unknown length (-1) passes that check,
 * so bytes are also counted while streaming and the read throws IOException as soon as the total
 * exceeds the cap. The body is decoded as UTF-8.
 */
@Throws(IOException::class)
internal fun readBoundedVoiceResponse(response: Response): String {
    val body = response.body
    if (body.contentLength() > VOICE_TRANSCRIPTION_MAX_RESPONSE_BYTES) {
        throw java.io.IOException("Voice transcription response is too large")
    }
    return body.byteStream().use { input ->
        val output = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var total = 0
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            if (total > VOICE_TRANSCRIPTION_MAX_RESPONSE_BYTES) {
                throw java.io.IOException("Voice transcription response is too large")
            }
            output.write(buffer, 0, count)
        }
        output.toString(Charsets.UTF_8.name())
    }
}

/**
 * Only regular files directly inside cacheDir/voice_transcription are checked, so subdirectories
 * are left alone. A missing directory makes listFiles return null and nothing happens, and delete
 * failures are ignored.
 */
@VisibleForTesting
internal fun cleanupStaleVoiceCaptures(cacheDir: File, nowMillis: Long) {
    File(cacheDir, VOICE_TRANSCRIPTION_CACHE_DIRECTORY)
        .listFiles()
        ?.forEach { file ->
            if (file.isFile && nowMillis - file.lastModified() > VOICE_TRANSCRIPTION_STALE_FILE_MILLIS) {
                file.delete()
            }
        }
}

/**
 * A session change maps to ServiceUnavailable. Any other preparation failure is reported as
 * Network.
 */
@VisibleForTesting
internal fun voiceTranscriptionPreparationError(failure: Throwable): VoiceRecognitionError =
    when (failure) {
        is VoiceSessionChangedException -> VoiceRecognitionError.ServiceUnavailable
        else -> VoiceRecognitionError.Network
    }

/**
 * Fallback to the server stays transparent only while the platform has reported neither speech nor
 * an end of speech.
 */
@VisibleForTesting
internal fun canUseTransparentServerFallback(
    speechObserved: Boolean,
    endObserved: Boolean,
): Boolean = !speechObserved && !endObserved

/**
 * The threshold is inclusive: a level of exactly 0.08 counts as speech activity.
 */
@VisibleForTesting
internal fun isPlatformSpeechActivity(level: Float): Boolean =
    level >= VOICE_PLATFORM_ACTIVITY_LEVEL_THRESHOLD
