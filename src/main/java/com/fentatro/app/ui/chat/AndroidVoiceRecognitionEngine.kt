/*
 * Runs one speech-recognition run at a time. It first tries the platform SpeechRecognizer,
 * on-device and then standard, and falls back to recording a WebM file on a background thread and
 * uploading it for server transcription. Each run is identified by a token from tokenCounter, and
 * every listener callback, watchdog and background step checks that token through acceptsCallback
 * or isLatestToken, so work from a replaced, cancelled or closed run is dropped. Engine state is
 * changed on the main thread through onMain, while session lookups and the recording loop run on a
 * single daemon executor thread. Delayed Runnables on the main Handler bound readiness, initial
 * silence, utterance length, result delivery and total platform time, and every run ends with
 * onFinal or onError followed by Idle.
 */
package com.fentatro.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

/**
 * Owns the recognizer, the capture executor and any in-flight HTTP call. close() bumps the token,
 * tears down the current run without emitting Idle and shuts the executor down, and it only has
 * effect once.
 */
class AndroidVoiceRecognitionEngine(
    context: Context,
    private var callbacks: VoiceRecognitionCallbacks = VoiceRecognitionCallbacks(),
    private val captureMode: VoiceRecognitionCaptureMode = VoiceRecognitionCaptureMode.Conversation,
) : AutoCloseable {
    /**
     * Only the application context is kept. It serves the permission checks, the cache directory
     * and the Hilt entry point lookup.
     */
    private val appContext = context.applicationContext
    /**
     * Posts both the watchdogs and the hops from background threads back to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * start, cancel, close and a pending-stop cancel all increment this counter. A run's token
     * stays valid only while the counter still equals it, so a bump invalidates queued work for
     * that run before the main thread gets to it.
     */
    private val tokenCounter = AtomicLong(0L)
    /**
     * The single thread runs session lookups and the capture loop strictly one after another.
     * shutdownNow in close interrupts a running capture loop, which the loop catches as
     * InterruptedException.
     */
    private val captureExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "acme-voice-webm").apply { isDaemon = true }
    }
    /**
     * Resolved on first use, which happens in transcriptionClient or through currentSessionLookup.
     */
    internal val networkEntryPoint by lazy {
        EntryPointAccessors.fromApplication(
            appContext,
            VoiceTranscriptionNetworkEntryPoint::class.java,
        )
    }
    /**
     * Derived from the authenticated client with longer limits for uploads. callTimeout of 90 s
     * bounds the whole call, including upload and response.
     */
    private val transcriptionClient by lazy {
        networkEntryPoint.authenticatedVoiceClient().newBuilder()
            .connectTimeout(10_000, TimeUnit.MILLISECONDS)
            .writeTimeout(30_000, TimeUnit.MILLISECONDS)
            .readTimeout(60_000, TimeUnit.MILLISECONDS)
            .callTimeout(90_000, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Set to the run's token on the main thread and cleared by finishRun and cancelOnMain. It is
     * volatile because isLatestToken also reads it on the executor thread.
     */
    @Volatile
    private var activeToken: Long? = null
    @Volatile
    internal var closed = false
    /**
     * Holds the timing chosen at start. It is null between runs, and the server flow fails with
     * Client if it finds it null.
     */
    private var activeRunConfig: VoiceRecognitionRunConfig? = null
    /**
     * These three flags keep each path from being entered twice in one run. platformAttempted is
     * set on any platform start and standardPlatformAttempted only when a Standard backend is
     * created. Both finishRun and cancelOnMain reset them.
     */
    private var platformAttempted = false
    private var standardPlatformAttempted = false
    private var serverAttempted = false
    private var platformRecognizer: SpeechRecognizer? = null
    private var platformBackend: VoicePlatformBackend? = null
    /**
     * Unlike the per-run flags, this is never reset. Once on-device creation or an on-device run
     * fails, every later run starts with the standard backend.
     */
    private var onDeviceDisabledForEngineLifetime = false
    /**
     * These three are true only for the current recognizer. releasePlatformRecognizer clears them,
     * and stop() uses platformListeningReady to decide whether anything has been captured yet.
     */
    private var platformListeningReady = false
    private var platformSpeechObserved = false
    private var platformEndObserved = false
    /**
     * Each watchdog field holds its own pending Runnable. A Runnable that finds a different one
     * stored has been superseded and does nothing.
     */
    private var platformInitialSilenceWatchdog: Runnable? = null
    private var platformActiveUtteranceWatchdog: Runnable? = null
    private var platformResultWatchdog: Runnable? = null
    private var platformHardWatchdog: Runnable? = null
    private var readinessWatchdog: Runnable? = null
    /**
     * Set on the main thread once the session is validated. It is cleared when the capture
     * finishes, fails or is cancelled, but only if it is still this same capture.
     */
    private var activeCapture: ActiveWebmCapture? = null
    /**
     * Kept so that finishRun and cancelOnMain can cancel an upload that is still in flight.
     */
    internal var activeCall: Call? = null
    private var activeLocaleTag = "ru-RU"

    fun updateCallbacks(value: VoiceRecognitionCallbacks) {
        // The swap is posted to the main thread so that it is ordered with the events delivered
        // there.
        onMain { callbacks = value }
    }

    /**
     * The token is allocated synchronously and returned, so the caller can match later events to
     * it even though setup happens later on the main thread. initialPcmPrefix only decides whether
     * speech counts as already detected; its samples are not passed on.
     */
    fun start(
        localeTag: String = "ru-RU",
        requireOnDevice: Boolean = false,
        bargeInMode: Boolean = false,
        initialPcmPrefix: VoiceActivityPcmPrefix? = null,
    ): Long {
        val token = tokenCounter.incrementAndGet()
        val hasInitialSamples = initialPcmPrefix?.samples?.isNotEmpty() == true
        onMain { startOnMain(token, localeTag, requireOnDevice, bargeInMode, hasInitialSamples) }
        return token
    }

    fun stop() {
        // Without an active run, or with a stale token, stop does nothing. Capture counts as
        // started once the WebM recorder is recording or the platform recognizer has signalled
        // readiness.
        onMain {
            val token = activeToken ?: return@onMain
            if (!acceptsCallback(token)) return@onMain
            val activeCapture = activeCapture
            val hasStartedNativeCapture =
                (activeCapture?.isRecordingStarted == true) ||
                    (platformRecognizer != null && platformListeningReady)
            // With capture started, the run is finalized: the recognizer is asked to stop and
            // deliver results, or the WebM loop is asked to stop and upload. Otherwise the pending
            // start is cancelled outright.
            when (voiceRecognitionStopAction(hasStartedNativeCapture)) {
                VoiceRecognitionStopAction.FinalizeCapture -> {
                    val recognizer = platformRecognizer
                    // This mirrors finishPlatformListeningForDeadline. Marking the end as observed
                    // keeps a later deadline from calling stopListening a second time.
                    if (recognizer != null) {
                        cancelReadinessWatchdog()
                        platformListeningReady = false
                        platformEndObserved = true
                        cancelPlatformListeningWatchdogs()
                        callbacks.onStatus(VoiceRecognitionStatus.Processing)
                        // If stopListening throws, no result will arrive, so the recognizer is
                        // released and the run ends with Client. Otherwise results must arrive
                        // within the 5 s result watchdog.
                        val startedStop = runCatching {
                            recognizer.stopListening()
                        }.isSuccess
                        if (startedStop) schedulePlatformResultWatchdog(token)
                        if (!startedStop) {
                            releasePlatformRecognizer(VoicePlatformTeardownReason.StuckWatchdog)
                            finishWithError(token, VoiceRecognitionError.Client)
                        }
                    } else {
                        // The capture loop on the executor checks stopRequested and leaves the
                        // loop, after which its outcome checks decide whether the file is
                        // uploaded.
                        this.activeCapture?.requestStop(true)
                    }
                }
                VoiceRecognitionStopAction.CancelPending -> {
                    // Bumping the counter first invalidates anything already posted for this run
                    // before the state is cleared and Idle is emitted.
                    tokenCounter.incrementAndGet()
                    cancelOnMain(notifyIdle = true)
                }
            }
        }
    }

    fun cancel() {
        // The synchronous bump makes isLatestToken false on the executor right away, so a running
        // capture loop exits on its next poll even before cleanup runs on the main thread.
        tokenCounter.incrementAndGet()
        onMain { cancelOnMain(notifyIdle = true) }
    }

    override fun close() {
        tokenCounter.incrementAndGet()
        // The closed check makes repeated close calls no-ops. No Idle is sent, and the executor is
        // shut down only after the run is torn down.
        onMain {
            if (closed) return@onMain
            closed = true
            cancelOnMain(notifyIdle = false)
            captureExecutor.shutdownNow()
        }
    }

    /**
     * Sets up a new run. It tears down any previous run with the Replacement reason and no Idle,
     * resets the per-run flags, arms the 8 s readiness watchdog and checks permission. It then
     * tries the platform recognizer and goes to the server flow only if the platform path
     * declined.
     */
    private fun startOnMain(
        token: Long,
        localeTag: String,
        requireOnDevice: Boolean,
        bargeInMode: Boolean,
        speechAlreadyDetected: Boolean,
    ) {
        // Example: two quick start calls yield tokens 5 and 6. The block posted for 5 sees the
        // counter at 6 and returns, so only run 6 starts.
        if (closed || tokenCounter.get() != token) return
        cancelOnMain(notifyIdle = false, teardownReason = VoicePlatformTeardownReason.Replacement)
        activeToken = token
        // A blank locale tag falls back to "ru-RU".
        activeLocaleTag = localeTag.takeIf(String::isNotBlank) ?: "ru-RU"
        activeRunConfig = VoiceRecognitionRunConfig(
            voiceTranscriptionTiming(captureMode, bargeInMode),
            speechAlreadyDetected,
        )
        platformAttempted = false
        standardPlatformAttempted = false
        serverAttempted = false
        scheduleReadinessWatchdog(token)
        voiceRuntimeLog(
            "start",
            "mode=$captureMode bargeIn=$bargeInMode",
        )
        callbacks.onStatus(VoiceRecognitionStatus.Starting)
        val hasRecordAudioPermission = appContext.checkSelfPermission(
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // voiceCaptureStartError decides from requireOnDevice and the permission result whether
        // the run fails before any recognizer is created.
        voiceCaptureStartError(requireOnDevice, hasRecordAudioPermission)?.let { error ->
            finishWithError(token, error)
            return
        }
        // True means the platform path took over the run, including when it failed with a
        // permission error or chose its own fallback. False means no recognizer was created or the
        // path was already used.
        if (startPlatformRecognition(token)) return
        startServerCaptureFlow(token)
    }

    /**
     * A two-hop start. The executor looks up the session under a deadline, the main thread
     * validates it and registers the capture, and then the capture itself is queued on the
     * executor.
     */
    private fun startServerCaptureFlow(token: Long) {
        if (!acceptsCallback(token) || serverAttempted) return
        val config = activeRunConfig
        if (config == null) {
            finishWithError(token, VoiceRecognitionError.Client)
            return
        }
        serverAttempted = true
        callbacks.onLevel(0f)
        callbacks.onStatus(VoiceRecognitionStatus.Starting)
        scheduleReadinessWatchdog(token)
        // execute throws once the executor has been shut down. runCatching turns that into a
        // Client error for the run.
        val submitted = runCatching {
            captureExecutor.execute {
                // The lookup blocks, so it runs on the executor rather than on the main thread.
                val sessionResult = runCatching { currentSessionWithinDeadline() }
                onMain {
                    if (!acceptsCallback(token)) return@onMain
                    val session = sessionResult.getOrElse {
                        voiceRuntimeLog("session_lookup_failed")
                        finishWithError(token, VoiceRecognitionError.Network)
                        return@onMain
                    }
                    if (!isAuthenticatedVoiceSession(session)) {
                        voiceRuntimeLog("session_unavailable")
                        finishWithError(token, VoiceRecognitionError.ServiceUnavailable)
                        return@onMain
                    }
                    // The capture is registered on the main thread before recording begins, so
                    // stop() and cancel can reach it from the first moment.
                    val capture = ActiveWebmCapture(token)
                    activeCapture = capture
                    submitCapture(token, capture, session, config.timing, config.speechAlreadyDetected)
                }
            }
        }.isSuccess
        if (!submitted) finishWithError(token, VoiceRecognitionError.Client)
    }

    private fun submitCapture(
        token: Long,
        capture: ActiveWebmCapture,
        session: AuthSessionSnapshot,
        timing: VoiceTranscriptionTiming,
        speechAlreadyDetected: Boolean,
    ) {
        // If the executor rejects the task, the capture is unregistered only if no newer capture
        // has replaced it, and the run ends with Client.
        val submitted = runCatching {
            captureExecutor.execute { captureWebm(token, capture, session, timing, speechAlreadyDetected) }
        }.onFailure {
            if (activeCapture === capture) activeCapture = null
        }.isSuccess
        if (!submitted) finishWithError(token, VoiceRecognitionError.Client)
    }

    /**
     * Runs on the executor thread. It re-validates the session and permission, prepares the cache
     * directory, starts the recorder and polls it until an end condition, then sorts the outcome
     * into cancel, error or upload, always deleting the file on any non-upload path.
     */
    private fun captureWebm(
        token: Long,
        capture: ActiveWebmCapture,
        expectedSession: AuthSessionSnapshot,
        timing: VoiceTranscriptionTiming,
        speechAlreadyDetected: Boolean,
    ) {
        // A failed or timed-out lookup is reported as Network.
        val currentSession = runCatching { currentSessionWithinDeadline() }
            .getOrElse {
                postCaptureFailure(token, capture, VoiceRecognitionError.Network)
                return
            }
        // The session must still match the one validated on the main thread. A change in between
        // ends the run as ServiceUnavailable.
        if (!isPinnedVoiceSessionActive(expectedSession, currentSession)) {
            postCaptureFailure(token, capture, VoiceRecognitionError.ServiceUnavailable)
            return
        }
        // Permission is checked again here because it can be revoked between start and recording.
        if (
            appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            postCaptureFailure(token, capture, VoiceRecognitionError.PermissionDenied)
            return
        }
        // Leftover capture files are cleared before a new one is created in the same cache.
        cleanupStaleVoiceCaptures(appContext.cacheDir, System.currentTimeMillis())
        val directory = File(appContext.cacheDir, VOICE_TRANSCRIPTION_CACHE_DIRECTORY)
        // A directory that cannot be created and a run that went stale both end with
        // ServiceUnavailable. For a stale run, postCaptureFailure's token check makes the error a
        // no-op.
        if ((!directory.exists() && !directory.mkdirs()) || !isLatestToken(token) || capture.cancelled) {
            postCaptureFailure(token, capture, VoiceRecognitionError.ServiceUnavailable)
            return
        }
        // The lambda lets startWebmRecorder check whether the run is still wanted. On a null
        // result, the same check tells a real failure (Audio) apart from a cancellation (silent).
        val started = startWebmRecorder(appContext, directory, token) {
            isLatestToken(token) && !capture.cancelled
        }
        if (started == null) {
            voiceRuntimeLog("recorder_start_failed")
            if (isLatestToken(token) && !capture.cancelled) {
                postCaptureFailure(token, capture, VoiceRecognitionError.Audio)
            } else {
                postCaptureCancelled(token, capture)
            }
            return
        }
        val file = started.file
        val descriptor = started.transport
        capture.file = file
        val recorder = started.recorder
        // attachRecorder returning false means a stop or cancel arrived before the recorder could
        // be attached. The recorder is torn down and the file deleted; a manual stop on a live run
        // becomes NoSpeech, and anything else is a silent cancel.
        if (!capture.attachRecorder(recorder) || !isLatestToken(token)) {
            runCatching { recorder.stop() }
            runCatching { recorder.reset() }
            runCatching { recorder.release() }
            file.delete()
            if (capture.manuallyStopped && isLatestToken(token) && !capture.cancelled) {
                postCaptureFailure(token, capture, VoiceRecognitionError.NoSpeech)
            } else {
                postCaptureCancelled(token, capture)
            }
            return
        }
        voiceRuntimeLog(
            "recorder_ready",
            "container=${descriptor.containerLabel} codec=${descriptor.codecLabel} source=${started.audioSource}",
        )
        // The gate decides when speech has started and when the capture should stop, from elapsed
        // time and amplitude. It uses the run's silence timings, the maximum duration and separate
        // start and continue thresholds.
        val gate = VoiceTranscriptionSilenceGate(
            SystemClock.elapsedRealtime(),
            timing.initialSilenceMillis,
            timing.postSpeechSilenceMillis,
            VOICE_TRANSCRIPTION_MAX_DURATION_MILLIS,
            VOICE_TRANSCRIPTION_START_PEAK_THRESHOLD,
            VOICE_TRANSCRIPTION_CONTINUE_PEAK_THRESHOLD,
            speechAlreadySeen = speechAlreadyDetected,
        )
        // Seeded from the PCM prefix, so a run whose prefix already held speech shows Listening at
        // once and is not rejected as NoSpeech.
        var speechStarted = speechAlreadyDetected
        postIfAccepted(token) {
            cancelReadinessWatchdog()
            callbacks.onStatus(VoiceRecognitionStatus.Ready)
            if (speechAlreadyDetected) callbacks.onStatus(VoiceRecognitionStatus.Listening)
        }
        var terminalFailure: VoiceRecognitionError? = null
        // Poll the recorder level until silence, a stop request or the size cap ends the capture.
        try {
            // Each pass checks three things: the token is still the latest, no stop has been
            // requested, and the file is below the 10_485_760-byte cap. Reaching the cap ends the
            // loop like a stop from the gate.
            while (
                isLatestToken(token) &&
                !capture.stopRequested &&
                file.length() < 10_485_760L
            ) {
                // maxAmplitude is scaled into 0..1 for the gate. The UI level uses its square
                // root, which raises quiet input: an amplitude of 8192 gives about 0.25 for the
                // gate and about 0.5 for the level.
                val normalizedAmplitude = (recorder.maxAmplitude.coerceAtLeast(0) / 32_767f)
                    .coerceIn(0f, 1f)
                postIfAccepted(token) {
                    callbacks.onLevel(sqrt(normalizedAmplitude).coerceIn(0f, 1f))
                }
                val result = gate.observe(
                    SystemClock.elapsedRealtime(),
                    normalizedAmplitude,
                )
                // Listening is emitted only on the first transition to speech, not on every poll.
                if (result.speechStarted && !speechStarted) {
                    speechStarted = true
                    voiceRuntimeLog("speech_started")
                    postIfAccepted(token) {
                        callbacks.onStatus(VoiceRecognitionStatus.Listening)
                    }
                }
                if (result.shouldStop) break
                // Polling every 80 ms gives about 12 level updates and gate observations per
                // second.
                Thread.sleep(80L)
            }
        } catch (e: SecurityException) {
            // SecurityException must be caught before RuntimeException, which would otherwise map
            // a revoked permission to Audio.
            terminalFailure = VoiceRecognitionError.PermissionDenied
        } catch (e: RuntimeException) {
            terminalFailure = VoiceRecognitionError.Audio
        } catch (e: InterruptedException) {
            // The interrupt flag is restored and the code falls through to the normal teardown,
            // where the token and cancel checks decide the outcome.
            Thread.currentThread().interrupt()
        } catch (e: Throwable) {
            // For any other throwable, the recorder is still released before rethrowing, so the
            // microphone is not left held.
            capture.detachRecorder(recorder)
            runCatching { recorder.stop() }
            runCatching { recorder.reset() }
            runCatching { recorder.release() }
            throw e
        }
        // Stop, reset and release are each guarded, so one failure does not skip the rest. Only
        // the stop result is kept, because a failed stop means the file is unusable.
        capture.detachRecorder(recorder)
        val stopSucceeded = runCatching { recorder.stop() }.isSuccess
        runCatching { recorder.reset() }
        runCatching { recorder.release() }
        // Outcome checks, in order: a cancelled or stale run is dropped silently; a loop failure
        // not caused by a user stop reports that error; a failed stop or too-small file reports
        // Audio if speech was heard, otherwise NoSpeech; no speech without a manual stop reports
        // NoSpeech; anything else is uploaded.
        if (!isLatestToken(token) || capture.cancelled) {
            file.delete()
            postCaptureCancelled(token, capture)
            return
        }
        // If the user requested the stop, an exception from the recorder is ignored and the file
        // checks below decide.
        if (
            terminalFailure != null &&
            !capture.stopRequested &&
            !capture.cancelled &&
            isLatestToken(token)
        ) {
            file.delete()
            postCaptureFailure(token, capture, terminalFailure)
            return
        }
        if (!stopSucceeded || file.length() < VOICE_TRANSCRIPTION_MIN_FILE_BYTES) {
            file.delete()
            postCaptureFailure(
                token,
                capture,
                if (speechStarted) VoiceRecognitionError.Audio else VoiceRecognitionError.NoSpeech,
            )
            return
        }
        if (!speechStarted && !capture.manuallyStopped) {
            file.delete()
            postCaptureFailure(token, capture, VoiceRecognitionError.NoSpeech)
            return
        }
        // The main-thread state changes are posted, while the upload preparation continues on this
        // executor thread.
        postIfAccepted(token) {
            if (activeCapture === capture) activeCapture = null
            callbacks.onLevel(0f)
            callbacks.onStatus(VoiceRecognitionStatus.Processing)
        }
        voiceRuntimeLog(
            "processing",
            "bytes=${file.length()} codec=${descriptor.codecLabel} mime=${descriptor.mimeType}",
        )
        beginTranscription(token, file, expectedSession, descriptor.mimeType)
    }

    /**
     * Called on the executor thread. It checks the session once more, builds a multipart upload
     * with the file as the "audio" part and creates the Call. Enqueueing happens on the main
     * thread only if the run is still accepted; otherwise the call is cancelled and the file
     * deleted.
     */
    private fun beginTranscription(
        token: Long,
        file: File,
        expectedSession: AuthSessionSnapshot,
        mimeType: String,
    ) {
        runCatching {
            if (!isPinnedVoiceSessionActive(expectedSession, currentSessionWithinDeadline())) {
                // A changed session aborts before anything is sent, and
                // voiceTranscriptionPreparationError maps this exception along with any build
                // failure.
                throw VoiceSessionChangedException()
            }
            val requestBody = file.asRequestBody(mimeType.toMediaType())
            // The request carries the pinned session's epoch as a typed AuthSessionTag, which can
            // be read back from the Request by its class.
            val request = Request.Builder()
                .url("${"https://acme.example/".trimEnd('/')}/api/chat/transcribe")
                .header("Accept", "application/json")
                .header("X-Client-Type", "web")
                .tag(AuthSessionTag::class.java, AuthSessionTag(expectedSession.epoch))
                .post(
                    MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("audio", file.name, requestBody)
                        .build(),
                )
                .build()
            transcriptionClient.newCall(request)
        }.onSuccess { call ->
            onMain {
                if (!acceptsCallback(token)) {
                    call.cancel()
                    file.delete()
                    return@onMain
                }
                // Recorded before enqueueing, so a cancel arriving on the main thread afterwards
                // can cancel the call.
                activeCall = call
                call.enqueue(transcriptionCallback(token, file, expectedSession))
            }
        }.onFailure { error ->
            file.delete()
            postIfAccepted(token) {
                finishWithError(token, voiceTranscriptionPreparationError(error))
            }
        }
    }

    /**
     * Completes a server run. The uploaded file is deleted on every path, and finishWithError or
     * finishWithTranscript ignore the result if the run is no longer active.
     */
    private fun transcriptionCallback(
        token: Long,
        file: File,
        expectedSession: AuthSessionSnapshot,
    ): Callback = object : Callback {
        // Also called when the call is cancelled. In that case the run has already ended, so
        // finishWithError does nothing.
        override fun onFailure(call: Call, e: IOException) {
            file.delete()
            onMain {
                if (activeCall === call) {
                    activeCall = null
                }
                finishWithError(token, VoiceRecognitionError.Network)
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            // The body is read and the response closed inside use. A blank body is passed on as
            // null.
            val parsed = response.use {
                voiceTranscriptResultFromResponse(
                    it.code,
                    it.body?.string().orEmpty().takeIf(String::isNotBlank),
                )
            }
            file.delete()
            // The session is checked again after the response arrives, on this thread, as the
            // lookup blocks. A transcript produced under a session that has since changed is
            // discarded as ServiceUnavailable.
            val sessionCurrent = runCatching {
                currentSessionWithinDeadline()
            }.map { current ->
                isPinnedVoiceSessionActive(expectedSession, current)
            }.getOrDefault(false)
            // activeCall is cleared only if it is still this call, so a newer run's call is left
            // alone.
            onMain {
                if (activeCall === call) {
                    activeCall = null
                }
                if (!sessionCurrent) {
                    finishWithError(token, VoiceRecognitionError.ServiceUnavailable)
                    return@onMain
                }
                // A parse failure is reported through the HTTP status mapping, not as a network
                // error.
                parsed.onSuccess { transcript -> finishWithTranscript(token, transcript) }
                    .onFailure { finishWithError(token, voiceTranscriptionHttpError(response.code)) }
            }
        }
    }

    /**
     * The default call tries on-device first. forceStandard, or the lifetime on-device flag,
     * selects the standard backend, and each kind is tried at most once per run.
     */
    private fun startPlatformRecognition(
        token: Long,
        forceStandard: Boolean = false,
    ): Boolean {
        // Example: after an on-device error in an earlier run, useStandard is true, so a start
        // that passes no arguments goes straight to the standard recognizer.
        val useStandard = forceStandard || onDeviceDisabledForEngineLifetime
        if (
            !acceptsCallback(token) ||
            (!useStandard && platformAttempted) ||
            (useStandard && standardPlatformAttempted)
        ) {
            return false
        }
        platformAttempted = true
        // A denied permission ends the run here and returns true, so the caller does not fall
        // through to the server flow.
        if (
            appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            finishWithError(token, VoiceRecognitionError.PermissionDenied)
            return true
        }
        releasePlatformRecognizer(VoicePlatformTeardownReason.Replacement)
        // A null selection returns false and lets the caller move on to the server capture.
        val selection = createPreferredPlatformRecognizer(appContext, useStandard)
            ?: return false
        val recognizer = selection.recognizer
        platformRecognizer = recognizer
        platformBackend = selection.backend
        if (selection.backend == VoicePlatformBackend.Standard) standardPlatformAttempted = true
        // The selection can report that on-device creation failed even when it returns a usable
        // recognizer, and that failure disables on-device for later runs.
        if (selection.onDeviceCreationFailed) onDeviceDisabledForEngineLifetime = true
        platformListeningReady = false
        platformSpeechObserved = false
        platformEndObserved = false
        voiceRuntimeLog(
            "platform_recognizer_start",
            "backend=${selection.backend}",
        )
        callbacks.onLevel(0f)
        callbacks.onStatus(VoiceRecognitionStatus.Starting)
        scheduleReadinessWatchdog(token)
        // The hard watchdog is armed once per recognizer and cancelled only when the recognizer is
        // released, so it bounds the whole attempt at 70 s.
        schedulePlatformHardWatchdog(token)
        // Free-form model in the run's locale, with partial results and up to three candidates.
        // Offline is preferred only on the on-device backend.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, activeLocaleTag)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            if (selection.backend == VoicePlatformBackend.OnDevice) {
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            }
        }
        // The listener is set before startListening. If either call throws while this recognizer
        // is still current, it is released and the run moves on: to standard if it was on-device
        // and standard is still possible, otherwise to the server.
        val startResult = runCatching {
            recognizer.setRecognitionListener(platformRecognitionListener(token, recognizer))
            recognizer.startListening(intent)
        }
        if (startResult.isFailure && platformRecognizer === recognizer) {
            val failedBackend = platformBackend
            releasePlatformRecognizer(VoicePlatformTeardownReason.StuckWatchdog)
            if (
                failedBackend != VoicePlatformBackend.OnDevice ||
                !startStandardAfterOnDeviceFailure(token)
            ) {
                startServerCaptureFlow(token)
            }
        }
        // Returns true even after a start failure, because the fallback has already been chosen
        // here.
        return true
    }

    /**
     * Every callback first checks that this recognizer is still the current one and the token is
     * still accepted. Events from a released or replaced recognizer are therefore ignored.
     */
    private fun platformRecognitionListener(
        token: Long,
        recognizer: SpeechRecognizer,
    ): RecognitionListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            if (!acceptsPlatformCallback(token, recognizer)) return
            platformListeningReady = true
            cancelReadinessWatchdog()
            callbacks.onStatus(VoiceRecognitionStatus.Ready)
            // If speech was already seen, the utterance limit is armed. Otherwise the
            // initial-silence limit is scheduled from the run's timing, with a default of 8 s when
            // no config exists.
            if (platformSpeechObserved) {
                armPlatformActiveUtteranceWatchdog(token)
            } else {
                val initialSilenceMillis =
                    activeRunConfig?.timing?.initialSilenceMillis
                        ?: 8_000L
                schedulePlatformInitialSilenceWatchdog(token, initialSilenceMillis)
            }
        }

        override fun onBeginningOfSpeech() {
            if (!acceptsPlatformCallback(token, recognizer)) return
            platformListeningReady = true
            platformSpeechObserved = true
            cancelReadinessWatchdog()
            armPlatformActiveUtteranceWatchdog(token)
            callbacks.onStatus(VoiceRecognitionStatus.Listening)
        }

        override fun onRmsChanged(rmsdB: Float) {
            if (!acceptsPlatformCallback(token, recognizer)) return
            val level = platformVoiceLevel(rmsdB)
            // Only a level that counts as speech activity cancels the readiness and
            // initial-silence watchdogs. The level itself is forwarded either way.
            if (isPlatformSpeechActivity(level)) {
                platformSpeechObserved = true
                cancelReadinessWatchdog()
                cancelPlatformInitialSilenceWatchdog()
            }
            callbacks.onLevel(level)
        }

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        // After the end of speech, results must arrive within the 5 s result watchdog, or the run
        // fails.
        override fun onEndOfSpeech() {
            if (!acceptsPlatformCallback(token, recognizer)) return
            cancelReadinessWatchdog()
            platformListeningReady = false
            platformEndObserved = true
            cancelPlatformListeningWatchdogs()
            callbacks.onLevel(0f)
            callbacks.onStatus(VoiceRecognitionStatus.Processing)
            schedulePlatformResultWatchdog(token)
        }

        override fun onError(error: Int) {
            if (!acceptsPlatformCallback(token, recognizer)) return
            val mappedError = platformVoiceRecognitionError(error)
            voiceRuntimeLog(
                "platform_recognizer_error",
                "code=$error mapped=$mappedError",
            )
            // Both values are read before releasePlatformRecognizer, because the release clears
            // the speech and end flags and nulls the backend.
            val canFallbackToServer = canUseTransparentServerFallback(
                platformSpeechObserved,
                platformEndObserved,
            )
            val failedBackend = platformBackend
            releasePlatformRecognizer(VoicePlatformTeardownReason.TerminalCallback)
            // An on-device failure may retry on the standard recognizer first. If that retry does
            // not start, the server fallback is considered, and the mapped error is reported only
            // when neither applies.
            if (
                failedBackend == VoicePlatformBackend.OnDevice &&
                shouldFallbackOnDeviceToStandard(
                    mappedError,
                    !canFallbackToServer,
                    standardPlatformAttempted,
                )
            ) {
                if (startStandardAfterOnDeviceFailure(token)) return
            }
            if (
                shouldUseServerVoiceFallback(mappedError) &&
                canFallbackToServer &&
                !serverAttempted
            ) {
                startServerCaptureFlow(token)
            } else {
                finishWithError(token, mappedError)
            }
        }

        override fun onResults(results: Bundle?) {
            if (!acceptsPlatformCallback(token, recognizer)) return
            val transcript = platformRecognitionTranscript(results)
            // The recognizer is released before finishing, so any later callback from it is
            // rejected. A null or blank transcript counts as NoMatch.
            releasePlatformRecognizer(VoicePlatformTeardownReason.TerminalCallback)
            if (transcript.isNullOrBlank()) {
                finishWithError(token, VoiceRecognitionError.NoMatch)
            } else {
                finishWithTranscript(token, transcript)
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            if (!acceptsPlatformCallback(token, recognizer)) return
            // A non-null partial counts as speech and arms the utterance limit if it is not armed
            // yet.
            platformRecognitionTranscript(partialResults)?.let { transcript ->
                platformSpeechObserved = true
                cancelReadinessWatchdog()
                armPlatformActiveUtteranceWatchdog(token)
                callbacks.onPartial(transcript)
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    private fun acceptsPlatformCallback(token: Long, recognizer: SpeechRecognizer): Boolean =
        platformRecognizer === recognizer && acceptsCallback(token)

    /**
     * Sets the lifetime flag before retrying, so later runs also skip on-device.
     */
    private fun startStandardAfterOnDeviceFailure(token: Long): Boolean {
        onDeviceDisabledForEngineLifetime = true
        return startPlatformRecognition(token, forceStandard = true)
    }

    /**
     * The delay is kept at 1 ms or more, and scheduling again replaces any pending initial-silence
     * watchdog.
     */
    private fun schedulePlatformInitialSilenceWatchdog(token: Long, delayMillis: Long) {
        cancelPlatformInitialSilenceWatchdog()
        // lateinit lets the Runnable compare itself with the field, so a run that was superseded
        // but already dequeued exits without effect.
        lateinit var watchdog: Runnable
        watchdog = Runnable {
            if (platformInitialSilenceWatchdog !== watchdog) return@Runnable
            platformInitialSilenceWatchdog = null
            finishPlatformListeningForDeadline(token, "initial_silence")
        }
        platformInitialSilenceWatchdog = watchdog
        mainHandler.postDelayed(watchdog, delayMillis.coerceAtLeast(1L))
    }

    private fun cancelPlatformInitialSilenceWatchdog() {
        platformInitialSilenceWatchdog?.let(mainHandler::removeCallbacks)
        platformInitialSilenceWatchdog = null
    }

    /**
     * It arms only when nothing is pending, so the 20 s limit runs from the first sign of speech.
     * Example: partials at 1 s, 5 s and 19 s do not extend it, and it fires at 21 s.
     */
    private fun armPlatformActiveUtteranceWatchdog(token: Long) {
        cancelPlatformInitialSilenceWatchdog()
        if (platformActiveUtteranceWatchdog != null) return
        lateinit var watchdog: Runnable
        watchdog = Runnable {
            if (platformActiveUtteranceWatchdog !== watchdog) return@Runnable
            platformActiveUtteranceWatchdog = null
            finishPlatformListeningForDeadline(token, "active_utterance")
        }
        platformActiveUtteranceWatchdog = watchdog
        mainHandler.postDelayed(watchdog, 20_000L)
    }

    private fun cancelPlatformActiveUtteranceWatchdog() {
        platformActiveUtteranceWatchdog?.let(mainHandler::removeCallbacks)
        platformActiveUtteranceWatchdog = null
    }

    private fun cancelPlatformListeningWatchdogs() {
        cancelPlatformInitialSilenceWatchdog()
        cancelPlatformActiveUtteranceWatchdog()
    }

    /**
     * Ends listening when a watchdog deadline passes, with the same steps as the finalize branch
     * of stop(). It does nothing if the recognizer is gone or the end has already been observed.
     */
    private fun finishPlatformListeningForDeadline(token: Long, cause: String) {
        val recognizer = platformRecognizer ?: return
        if (!acceptsCallback(token) || platformEndObserved) return
        voiceRuntimeLog(
            "platform_recognizer_listening_timeout",
            "reason=$cause",
        )
        cancelReadinessWatchdog()
        platformListeningReady = false
        platformEndObserved = true
        cancelPlatformListeningWatchdogs()
        callbacks.onLevel(0f)
        callbacks.onStatus(VoiceRecognitionStatus.Processing)
        val startedStop = runCatching {
            recognizer.stopListening()
        }.isSuccess
        if (startedStop) schedulePlatformResultWatchdog(token)
        if (!startedStop) {
            releasePlatformRecognizer(VoicePlatformTeardownReason.StuckWatchdog)
            finishWithError(token, VoiceRecognitionError.Client)
        }
    }

    /**
     * Gives the recognizer 5 s to deliver results after listening ends. On timeout, the error is
     * chosen from whether speech was observed.
     */
    private fun schedulePlatformResultWatchdog(token: Long) {
        cancelPlatformResultWatchdog()
        lateinit var watchdog: Runnable
        watchdog = Runnable {
            if (platformResultWatchdog !== watchdog) return@Runnable
            platformResultWatchdog = null
            if (platformRecognizer == null || !acceptsCallback(token)) return@Runnable
            val error = platformRecognitionTimeoutError(platformSpeechObserved)
            voiceRuntimeLog(
                "platform_recognizer_result_timeout",
                "error=$error",
            )
            releasePlatformRecognizer(VoicePlatformTeardownReason.StuckWatchdog)
            finishWithError(token, error)
        }
        platformResultWatchdog = watchdog
        mainHandler.postDelayed(watchdog, 5_000L)
    }

    private fun cancelPlatformResultWatchdog() {
        platformResultWatchdog?.let(mainHandler::removeCallbacks)
        platformResultWatchdog = null
    }

    /**
     * The 70 s backstop for a recognizer that never reaches a terminal callback. It leads to the
     * same release and error as the result watchdog.
     */
    private fun schedulePlatformHardWatchdog(token: Long) {
        cancelPlatformHardWatchdog()
        lateinit var watchdog: Runnable
        watchdog = Runnable {
            if (platformHardWatchdog !== watchdog) return@Runnable
            platformHardWatchdog = null
            if (platformRecognizer == null || !acceptsCallback(token)) return@Runnable
            val error = platformRecognitionTimeoutError(platformSpeechObserved)
            voiceRuntimeLog(
                "platform_recognizer_hard_timeout",
                "error=$error",
            )
            releasePlatformRecognizer(VoicePlatformTeardownReason.StuckWatchdog)
            finishWithError(token, error)
        }
        platformHardWatchdog = watchdog
        mainHandler.postDelayed(watchdog, 70_000L)
    }

    private fun cancelPlatformHardWatchdog() {
        platformHardWatchdog?.let(mainHandler::removeCallbacks)
        platformHardWatchdog = null
    }

    private fun cancelPlatformWatchdogs() {
        cancelPlatformListeningWatchdogs()
        cancelPlatformResultWatchdog()
        cancelPlatformHardWatchdog()
    }

    /**
     * Clears every platform watchdog and flag, plus the readiness watchdog. The field is nulled
     * before cancel and destroy, so any callback triggered by those calls fails
     * acceptsPlatformCallback. The teardown mode decides whether cancel comes before destroy.
     */
    private fun releasePlatformRecognizer(reason: VoicePlatformTeardownReason) {
        cancelReadinessWatchdog()
        cancelPlatformWatchdogs()
        platformListeningReady = false
        platformSpeechObserved = false
        platformEndObserved = false
        platformBackend = null
        platformRecognizer?.let { recognizer ->
            platformRecognizer = null
            if (voicePlatformTeardownMode(reason) == VoicePlatformTeardownMode.CancelAndDestroy) {
                runCatching { recognizer.cancel() }
            }
            runCatching { recognizer.destroy() }
        }
    }

    /**
     * State is cleared before the callbacks fire, so a callback that calls start() on the main
     * thread runs against an idle engine.
     */
    internal fun finishWithTranscript(token: Long, transcript: String) {
        if (!acceptsCallback(token)) return
        voiceRuntimeLog("transcript_ready", "chars=${transcript.length}")
        finishRun(token)
        callbacks.onLevel(0f)
        callbacks.onFinal(transcript)
        callbacks.onStatus(VoiceRecognitionStatus.Idle)
    }

    /**
     * Reports the error with the policy from voiceRecognitionErrorPolicy, and then Idle.
     */
    internal fun finishWithError(token: Long, error: VoiceRecognitionError) {
        if (!acceptsCallback(token)) return
        voiceRuntimeLog("terminal_error", error.javaClass.simpleName)
        finishRun(token)
        callbacks.onLevel(0f)
        callbacks.onError(error, voiceRecognitionErrorPolicy(error))
        callbacks.onStatus(VoiceRecognitionStatus.Idle)
    }

    /**
     * Tears down only if the token is still the active one. Unlike cancelOnMain, it leaves the
     * counter alone and sends no Idle of its own.
     */
    private fun finishRun(token: Long) {
        if (activeToken != token) return
        cancelReadinessWatchdog()
        cancelPlatformWatchdogs()
        activeToken = null
        activeCapture?.cancel()
        activeCapture = null
        activeCall?.cancel()
        activeCall = null
        releasePlatformRecognizer(VoicePlatformTeardownReason.TerminalCallback)
        activeRunConfig = null
        platformAttempted = false
        standardPlatformAttempted = false
        serverAttempted = false
    }

    /**
     * Unconditional teardown. start and close pass notifyIdle = false, and no Idle is sent after
     * close even if it is requested.
     */
    private fun cancelOnMain(
        notifyIdle: Boolean,
        teardownReason: VoicePlatformTeardownReason = VoicePlatformTeardownReason.ExplicitAbort,
    ) {
        cancelReadinessWatchdog()
        cancelPlatformWatchdogs()
        activeToken = null
        activeCapture?.cancel()
        activeCapture = null
        activeCall?.cancel()
        activeCall = null
        releasePlatformRecognizer(teardownReason)
        activeRunConfig = null
        platformAttempted = false
        standardPlatformAttempted = false
        serverAttempted = false
        callbacks.onLevel(0f)
        if (notifyIdle && !closed) callbacks.onStatus(VoiceRecognitionStatus.Idle)
    }

    /**
     * Blocks the calling thread for at most the lookup timeout. It is called only off the main
     * thread, from the executor and the HTTP callback thread, and a timeout throws
     * TimeoutCancellationException, which callers catch with runCatching.
     */
    internal fun currentSessionWithinDeadline(): AuthSessionSnapshot = runBlocking {
        withTimeout(VOICE_TRANSCRIPTION_SESSION_LOOKUP_TIMEOUT_MILLIS) { currentSessionLookup(this@AndroidVoiceRecognitionEngine) }
    }

    /**
     * Fires if nothing signals readiness within 8 s. A platform recognizer that has not started is
     * released and replaced by standard, if it was on-device, or by the server flow. A server
     * capture that is not ready fails with Audio.
     */
    private fun scheduleReadinessWatchdog(token: Long) {
        cancelReadinessWatchdog()
        lateinit var watchdog: Runnable
        watchdog = Runnable {
            if (readinessWatchdog !== watchdog) return@Runnable
            readinessWatchdog = null
            // shouldFireVoiceRecognitionReadinessTimeout gets the active token, this token, the
            // counter and the closed flag, and decides whether the timeout still applies.
            if (!shouldFireVoiceRecognitionReadinessTimeout(
                    activeToken,
                    token,
                    tokenCounter.get(),
                    closed,
                )
            ) {
                return@Runnable
            }
            if (platformRecognizer != null && !serverAttempted) {
                voiceRuntimeLog("platform_recognizer_ready_timeout")
                val failedBackend = platformBackend
                releasePlatformRecognizer(VoicePlatformTeardownReason.StuckWatchdog)
                if (
                    failedBackend == VoicePlatformBackend.OnDevice &&
                    startStandardAfterOnDeviceFailure(token)
                ) {
                    return@Runnable
                }
                startServerCaptureFlow(token)
            } else {
                finishWithError(token, VoiceRecognitionError.Audio)
            }
        }
        readinessWatchdog = watchdog
        mainHandler.postDelayed(watchdog, 8_000L)
    }

    private fun cancelReadinessWatchdog() {
        readinessWatchdog?.let(mainHandler::removeCallbacks)
        readinessWatchdog = null
    }

    private fun postCaptureFailure(
        token: Long,
        capture: ActiveWebmCapture,
        error: VoiceRecognitionError,
    ) {
        // The capture is unregistered only if it is still the current one, and the error is
        // reported only while the run is accepted.
        postIfAccepted(token) {
            if (activeCapture === capture) activeCapture = null
            finishWithError(token, error)
        }
    }

    /**
     * A cancelled capture only drops its reference. The run was already torn down or replaced, so
     * no error is sent.
     */
    private fun postCaptureCancelled(token: Long, capture: ActiveWebmCapture) {
        onMain {
            if (activeCapture === capture) activeCapture = null
        }
    }

    private fun postIfAccepted(token: Long, block: () -> Unit) {
        onMain {
            if (acceptsCallback(token)) {
                block()
            }
        }
    }

    /**
     * The shared gate for main-thread callbacks, decided by shouldAcceptVoicePlatformCallback.
     */
    internal fun acceptsCallback(token: Long): Boolean =
        shouldAcceptVoicePlatformCallback(
            activeToken,
            token,
            tokenCounter.get(),
            closed,
        )

    /**
     * The stricter check used on the executor thread. It requires that the engine is open, the
     * counter still equals the token and the token is the active one, and it reads only volatile
     * or atomic state.
     */
    private fun isLatestToken(token: Long): Boolean =
        !closed && tokenCounter.get() == token && activeToken == token

    internal fun onMain(block: () -> Unit) {
        // On the main thread the block runs inline, at once, so callers on that thread see its
        // effects before continuing. From any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }
}
