/*
 * Listens to the microphone on one background thread and reports loudness and the first detected
 * speech to callbacks on the main thread. Each start() takes a fresh value from tokenCounter, and
 * stop() and close() advance it again. A capture loop, and every callback it has already posted,
 * checks that value and goes quiet once its token is stale. The loop reads fixed PCM frames into a
 * pre-roll ring buffer and hands a copy of that buffer over with the detection. The live recorder
 * is shared with stopRecorder under recorderLock, so either side can stop it while capture keeps
 * sole ownership of releasing it.
 */
package com.fentatro.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

internal class AndroidVoiceActivityMonitor(
    context: Context,
    callbacks: VoiceActivityCallbacks = VoiceActivityCallbacks(),
) : AutoCloseable {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs queued captures one after another, so a new start's capture waits until
     * the previous loop exits. The daemon flag keeps this thread from holding the process open.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "fentatro-voice-activity").apply { isDaemon = true }
    }
    /**
     * A capture counts as current only while this counter still equals the token it was given.
     */
    private val tokenCounter = AtomicLong()
    private val recorderLock = Any()

    @Volatile private var callbacks = callbacks
    @Volatile private var activeRecorder: AudioRecord? = null
    @Volatile private var closed = false

    fun updateCallbacks(value: VoiceActivityCallbacks) {
        callbacks = value
    }

    /**
     * Stopping the previous recorder ends its blocking read, so its stale loop exits and frees the
     * worker for the queued capture. After close the token is still returned, but no capture runs.
     */
    fun start(): Long {
        val token = tokenCounter.incrementAndGet()
        stopRecorder()
        if (!closed) worker.execute { capture(token) }
        return token
    }

    fun stop() {
        // Advancing the counter invalidates any running capture and its pending posts. The zero
        // level then resets listeners, and it is checked only against closed.
        tokenCounter.incrementAndGet()
        stopRecorder()
        postLevel(0f)
    }

    override fun close() {
        if (closed) return
        closed = true
        tokenCounter.incrementAndGet()
        stopRecorder()
        // shutdownNow interrupts the worker, which the capture loop also checks.
        worker.shutdownNow()
    }

    private fun capture(token: Long) {
        if (!accepts(token)) return
        if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            postUnavailable(token)
            return
        }
        val sourceBufferSize = AudioRecord.getMinBufferSize(
            VOICE_ACTIVITY_SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (sourceBufferSize <= 0) {
            postUnavailable(token)
            return
        }
        // Worked example: two 320-sample 16-bit frames need 1280 bytes, so the buffer is the
        // larger of that and twice the platform minimum.
        val bufferSize = max(
            sourceBufferSize * 2,
            VOICE_ACTIVITY_FRAME_SAMPLES * Short.SIZE_BYTES * 2,
        )
        val createdRecorder = runCatching {
            AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(VOICE_ACTIVITY_SAMPLE_RATE_HZ)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(bufferSize)
                .build()
        }
        val recorder = createdRecorder.getOrElse {
            postUnavailable(token)
            return
        }
        // The token is checked again because building the recorder takes time. An unused recorder
        // is released, and failure is reported only if this capture is still current.
        if (recorder.state != AudioRecord.STATE_INITIALIZED || !accepts(token)) {
            runCatching { recorder.release() }
            if (accepts(token)) postUnavailable(token)
            return
        }
        // The check and the publish share the lock with stopRecorder. A stop that raced in either
        // makes this check fail, or finds the published recorder and stops it.
        synchronized(recorderLock) {
            if (!accepts(token)) {
                runCatching { recorder.release() }
                return
            }
            activeRecorder = recorder
        }
        val echoCanceler = runCatching {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(recorder.audioSessionId)?.apply { enabled = true }
            } else null
        }.getOrNull()
        val noiseSuppressor = runCatching {
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(recorder.audioSessionId)?.apply { enabled = true }
            } else null
        }.getOrNull()
        // Default thresholds with an active echo canceler, tuned ones otherwise.
        val detector = if (echoCanceler?.enabled == true) {
            NearFieldVoiceActivityDetector()
        } else {
            NearFieldVoiceActivityDetector(
                18,
                11,
                minimumNearFieldLevel = 0.012f,
                noiseMultiplier = 2.6f,
            )
        }
        // Holds the most recent samples, so the prefix also carries audio from before detection.
        val preRoll = VoiceActivityPcmRingBuffer(
            voiceActivityPreRollSamples(VOICE_ACTIVITY_SAMPLE_RATE_HZ),
        )
        val frame = ShortArray(VOICE_ACTIVITY_FRAME_SAMPLES)
        try {
            // A stop may have arrived while the audio effects were being set up.
            if (!accepts(token)) return
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                postUnavailable(token)
                return
            }
            while (accepts(token) && !Thread.currentThread().isInterrupted) {
                // Only positive counts are processed. A zero or any other error code besides the
                // two below is ignored, and the loop reads again.
                when (val readSamples = recorder.read(frame, 0, frame.size, AudioRecord.READ_BLOCKING)) {
                    in 1..Int.MAX_VALUE -> {
                        val rms = voiceActivityRms(frame, readSamples)
                        // The frame is appended before any snapshot, so the frame that triggered
                        // detection is part of the prefix.
                        preRoll.append(frame, readSamples)
                        postLevel(token, rms)
                        if (detector.accept(rms)) {
                            postVoiceDetected(
                                token,
                                VoiceActivityPcmPrefix(
                                    VOICE_ACTIVITY_SAMPLE_RATE_HZ,
                                    preRoll.snapshot(),
                                ),
                            )
                            // Detection is reported at most once per capture. The finally block
                            // then tears everything down.
                            return
                        }
                    }
                    AudioRecord.ERROR_DEAD_OBJECT,
                    AudioRecord.ERROR_INVALID_OPERATION,
                    -> {
                        postUnavailable(token)
                        return
                    }
                }
            }
        } catch (_: SecurityException) {
            postUnavailable(token)
        } catch (_: IllegalStateException) {
            postUnavailable(token)
        } finally {
            // stopRecorder may already have taken the recorder, so the field is cleared only if it
            // still holds this one. Each release step is guarded, so one failure does not skip the
            // rest.
            synchronized(recorderLock) {
                if (activeRecorder === recorder) activeRecorder = null
            }
            runCatching { if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder.stop() }
            runCatching { echoCanceler?.release() }
            runCatching { noiseSuppressor?.release() }
            runCatching { recorder.release() }
            // This is posted whatever the token's state, so the caller learns when the worker has
            // let go of the microphone.
            postReleased(token)
        }
    }

    /**
     * Swapping the field out under the lock means only one caller stops a given recorder. It is
     * not released here, because capture's finally block does that.
     */
    private fun stopRecorder() {
        val recorder = synchronized(recorderLock) {
            activeRecorder.also { activeRecorder = null }
        }
        runCatching {
            if (recorder?.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder.stop()
        }
    }

    /**
     * The token is checked when the post runs on the main thread, not when it is queued. Levels
     * queued before a stop are therefore dropped.
     */
    private fun postLevel(token: Long, rms: Float) {
        mainHandler.post {
            if (accepts(token)) callbacks.onLevel(rms)
        }
    }

    private fun postLevel(rms: Float) {
        mainHandler.post {
            if (!closed) callbacks.onLevel(rms)
        }
    }

    private fun postVoiceDetected(token: Long, prefix: VoiceActivityPcmPrefix) {
        // The samples are copied so the callback gets its own array, not the snapshot shared with
        // the worker.
        val detached = prefix.copy(samples = prefix.samples.copyOf())
        mainHandler.post {
            if (accepts(token)) callbacks.onVoiceDetected(token, detached)
        }
    }

    /**
     * Only closed is checked, so even a stale token's onReleased is delivered.
     */
    private fun postReleased(token: Long) {
        mainHandler.post {
            if (!closed) callbacks.onReleased(token)
        }
    }

    private fun postUnavailable(token: Long) {
        mainHandler.post {
            if (accepts(token)) callbacks.onUnavailable()
        }
    }

    private fun accepts(token: Long): Boolean =
        !closed && tokenCounter.get() == token

    private companion object {
        const val VOICE_ACTIVITY_SAMPLE_RATE_HZ = 16000
        /**
         * 320 samples at 16000 Hz make one frame 20 ms long.
         */
        const val VOICE_ACTIVITY_FRAME_SAMPLES = 320
    }
}
