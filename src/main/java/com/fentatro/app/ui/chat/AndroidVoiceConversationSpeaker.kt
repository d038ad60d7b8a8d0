/*
 * Speaks text through the Android TextToSpeech engine as a sequence of chunks, tracking each
 * request by a numeric token. speak() can be called from any thread: it takes a new token, splits
 * the text, and hands the request to the main thread, where all mutable state is read and written.
 * The engine is created lazily, and a request waits as pending until initialization succeeds.
 * beginSpeech then picks a voice, takes transient audio focus and speaks chunk zero. The progress
 * listener advances through the chunks, records resume offsets, retries transient errors or
 * switches to an on-device voice, and fail or stopOnMain tear everything down.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.fentatro.app.data.voice.FentatroVoiceDescriptor
import com.fentatro.app.data.voice.resolveFentatroVoiceName
import java.util.concurrent.atomic.AtomicLong

/**
 * close() must run to stop speech, release audio focus and shut the engine down; after that every
 * request is ignored.
 */
class AndroidVoiceConversationSpeaker(
    context: Context,
    callbacks: VoiceSpeechCallbacks = VoiceSpeechCallbacks(),
) : AutoCloseable {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * speak, stop and close each increment this counter, so a request stays current only while its
     * token still equals the counter value. Work queued for an older token drops out at the next
     * check.
     */
    private val tokenCounter = AtomicLong(0L)
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * These attributes are shared by the engine and the focus request, so both present the speech
     * as assistant output.
     */
    private val speechAudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    /**
     * A permanent or transient loss of focus interrupts speech. Other focus changes, such as a
     * request to duck, leave playback running.
     */
    private val audioFocusRequest =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(speechAudioAttributes)
            .setOnAudioFocusChangeListener { focusChange ->
                if (
                    focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                ) {
                    onMain { interruptForAudioFocusLoss() }
                }
            }
            .build()

    private var callbacks = callbacks
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * This is bumped whenever the engine is discarded. An init callback that carries an older
     * generation is ignored.
     */
    private var initializationGeneration = 0L
    /**
     * A request stays pending while it waits for the engine, voice and focus, and becomes active
     * once its chunks are being spoken; at most one of these fields is set at a time.
     */
    private var pendingRequest: VoiceSpeechRequest? = null
    private var activeRequest: VoiceSpeechRequest? = null
    private var activeChunkIndex = 0
    /**
     * Each attempt number is encoded into the utterance id, so raising it silences callbacks from
     * the abandoned utterance. Attempts rise on every retry and fallback; the retry count rises
     * only on plain retries and feeds the backoff.
     */
    private var activeChunkAttempt = 0
    private var activeChunkRetryCount = 0
    /**
     * The resume offset is how far into the current chunk speech has progressed, and the base
     * offset is where the current slice starts in the chunk. onRangeStart positions are relative
     * to the slice and are mapped through the base offset.
     */
    private var activeChunkResumeOffset = 0
    private var activeAttemptBaseOffset = 0
    private var activeAttemptStarted = false
    private var activeUsingLocalFallback = false
    /**
     * Once set, fallback mode carries over to later requests that name the same preferred voice.
     */
    private var stickyLocalFallback = false
    private var stickyLocalFallbackPreferredVoiceName: String? = null
    private var focusHeld = false
    /**
     * The identity of the one scheduled retry; a runnable that is no longer stored here does
     * nothing when it runs.
     */
    private var speechRetryRunnable: Runnable? = null
    internal var closed = false

    fun updateCallbacks(value: VoiceSpeechCallbacks) = onMain {
        callbacks = value
    }

    /**
     * Creating the engine early hides initialization latency from the first speak call.
     */
    fun prepare() = onMain {
        if (!closed && !ttsReady && tts == null) {
            ensureTts()
        }
    }

    /**
     * Returns the token at once; all later status, error and completion callbacks for this request
     * carry it.
     */
    fun speak(
        text: String,
        requireOnDevice: Boolean = false,
        preferredVoiceName: String? = null,
    ): Long {
        val token = tokenCounter.incrementAndGet()
        // If the query throws, 360 is used, and any larger engine limit is capped to 360. For
        // example, an engine limit of 4000 still gives chunks of at most 360.
        val maxLength = runCatching { TextToSpeech.getMaxSpeechInputLength() }.getOrDefault(360)
        val chunks = prepareVoiceSpeechChunks(text, maxLength.coerceAtMost(360))
        // If another speak or stop happens before this post runs, speakOnMain sees a newer counter
        // and drops the request.
        onMain {
            speakOnMain(
                VoiceSpeechRequest(
                    token = token,
                    chunks = chunks,
                    requireOnDevice = requireOnDevice,
                    preferredVoiceName = preferredVoiceName,
                ),
            )
        }
        return token
    }

    fun stop() {
        // The counter is incremented here, off the main thread, so already queued work becomes
        // stale at once; stopOnMain increments it again.
        tokenCounter.incrementAndGet()
        onMain { stopOnMain(notifyIdle = true, invalidateToken = true) }
    }

    override fun close() {
        tokenCounter.incrementAndGet()
        onMain {
            if (closed) return@onMain
            closed = true
            stopOnMain(notifyIdle = false, invalidateToken = true)
            clearStickyLocalFallback()
            // The generation bump makes an init callback that is still in flight return early.
            initializationGeneration += 1L
            ttsReady = false
            val engine = tts
            tts = null
            runCatching { engine?.shutdown() }
        }
    }

    private fun speakOnMain(request: VoiceSpeechRequest) {
        if (closed || tokenCounter.get() != request.token) return
        // Earlier speech is torn down without an Idle status and without bumping the counter,
        // which would invalidate this request's own token.
        if (activeRequest != null || pendingRequest != null) {
            stopOnMain(notifyIdle = false, invalidateToken = false)
        }
        // With no chunks there is nothing to speak: the caller gets EmptyText and then Idle, and
        // no request becomes pending.
        if (request.chunks.isEmpty()) {
            callbacks.onError(request.token, VoiceSpeechError.EmptyText)
            callbacks.onStatus(request.token, VoiceSpeechStatus.Idle)
            return
        }

        pendingRequest = request
        callbacks.onStatus(request.token, VoiceSpeechStatus.Initializing)
        if (ttsReady && tts != null) {
            beginSpeech(request)
        } else {
            ensureTts()
        }
    }

    private fun ensureTts() {
        // Only one engine instance exists at a time; an engine that is still initializing will
        // pick up pendingRequest when it is ready.
        if (tts != null) return
        val generation = ++initializationGeneration
        runCatching {
            // The status is posted even if the listener runs on the main thread. The handler
            // therefore runs after tts has been assigned below, which onTtsInitialized relies on.
            TextToSpeech(appContext) { status ->
                mainHandler.post { onTtsInitialized(generation, status) }
            }
        }.onSuccess { engine ->
            tts = engine
        }.onFailure {
            // When the constructor throws, tts stays null, so the next ensureTts call tries again.
            pendingRequest?.let { fail(it.token, VoiceSpeechError.InitializationFailed) }
        }
    }

    private fun onTtsInitialized(expectedGeneration: Long, status: Int) {
        // Ignore init results from engines that were replaced or shut down meanwhile.
        if (closed || expectedGeneration != initializationGeneration) return
        val engine = tts ?: return
        if (status != TextToSpeech.SUCCESS) {
            // A live pending request fails, and fail discards the engine for InitializationFailed.
            // With no live request, the broken engine is discarded directly.
            pendingRequest?.takeIf { tokenCounter.get() == it.token }?.let {
                fail(it.token, VoiceSpeechError.InitializationFailed)
            } ?: resetTtsInitialization()
            return
        }
        engine.setAudioAttributes(speechAudioAttributes)
        engine.setOnUtteranceProgressListener(progressListener)
        ttsReady = true
        // A request that went stale during initialization is left unspoken; the engine stays ready
        // for the next one.
        val pending = pendingRequest ?: return
        if (tokenCounter.get() == pending.token) beginSpeech(pending)
    }

    private fun beginSpeech(request: VoiceSpeechRequest) {
        // Both speakOnMain and onTtsInitialized call this, so it re-checks that the request is
        // still the pending, current one.
        if (closed || tokenCounter.get() != request.token || pendingRequest?.token != request.token) return
        val engine = tts ?: run {
            fail(request.token, VoiceSpeechError.InitializationFailed)
            return
        }
        // Sticky fallback ends when a request that allows network voices names a different
        // preferred voice. For example, a fallback saved for voice "a" is cleared by a request for
        // "b".
        if (
            stickyLocalFallback &&
            !request.requireOnDevice &&
            stickyLocalFallbackPreferredVoiceName != request.preferredVoiceName
        ) {
            clearStickyLocalFallback()
        }
        var useLocalVoiceFallback = shouldUseStickyLocalVoiceFallback(
            stickyEnabled = stickyLocalFallback,
            stickyPreferredVoiceName = stickyLocalFallbackPreferredVoiceName,
            requestedPreferredVoiceName = request.preferredVoiceName,
            requireOnDevice = request.requireOnDevice,
        )
        // In fallback mode an on-device voice is forced and the preferred name is ignored.
        var voiceError = configureSpeechVoice(
            engine = engine,
            requireOnDevice = request.requireOnDevice || useLocalVoiceFallback,
            preferredVoiceName = if (useLocalVoiceFallback) null else request.preferredVoiceName,
        )
        // If the fallback voice cannot be set, the requested settings get one more try before
        // failing.
        if (voiceError != null && useLocalVoiceFallback) {
            clearStickyLocalFallback()
            useLocalVoiceFallback = false
            voiceError = configureSpeechVoice(
                engine = engine,
                requireOnDevice = request.requireOnDevice,
                preferredVoiceName = request.preferredVoiceName,
            )
        }
        if (voiceError != null) {
            fail(request.token, voiceError)
            return
        }
        if (audioManager.requestAudioFocus(audioFocusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            fail(request.token, VoiceSpeechError.AudioFocusDenied)
            return
        }
        // This flag lets abandonAudioFocus release only focus that was actually granted.
        focusHeld = true
        pendingRequest = null
        activeRequest = request
        activeChunkIndex = 0
        activeChunkAttempt = 0
        activeChunkRetryCount = 0
        activeChunkResumeOffset = 0
        activeAttemptBaseOffset = 0
        activeUsingLocalFallback = useLocalVoiceFallback
        // QUEUE_FLUSH discards anything still queued in the engine from earlier speech.
        speakActiveChunk(queueMode = TextToSpeech.QUEUE_FLUSH)
    }

    private fun speakActiveChunk(queueMode: Int) {
        val request = activeRequest ?: return
        if (!acceptsSpeechCallback(request.token)) return
        val engine = tts ?: run {
            fail(request.token, VoiceSpeechError.InitializationFailed)
            return
        }
        val chunk = request.chunks.getOrNull(activeChunkIndex) ?: run {
            fail(request.token, VoiceSpeechError.SynthesisFailed)
            return
        }
        // The slice begins at the resume offset, so a retried chunk continues near where it
        // stopped instead of starting over.
        val slice = voiceSpeechRetrySlice(chunk, activeChunkResumeOffset) ?: run {
            fail(request.token, VoiceSpeechError.SynthesisFailed)
            return
        }

        // onRangeStart for this attempt is interpreted against this base offset, and
        // activeAttemptStarted gates the Synthesizing status from onBeginSynthesis.
        activeAttemptBaseOffset = slice.absoluteOffset
        activeAttemptStarted = false
        callbacks.onStatus(request.token, VoiceSpeechStatus.Synthesizing)
        val result = engine.speak(
            slice.text,
            queueMode,
            null,
            utteranceId(
                token = request.token,
                index = activeChunkIndex,
                lastIndex = request.chunks.lastIndex,
                attempt = activeChunkAttempt,
            ),
        )
        // Only an immediate ERROR is handled here; everything else is reported through
        // progressListener.
        if (result == TextToSpeech.ERROR) {
            fail(request.token, VoiceSpeechError.SynthesisFailed)
        }
    }

    private fun retryTransientSpeechFailure(id: VoiceUtteranceId, error: VoiceSpeechError) {
        val request = activeRequest ?: return
        if (!acceptsSpeechCallback(id)) return
        when (
            voiceSpeechFailureRecovery(
                error = error,
                completedRetries = activeChunkRetryCount,
                requireOnDevice = request.requireOnDevice,
                usingLocalFallback = activeUsingLocalFallback,
            )
        ) {
            // Bumping the attempt makes callbacks from the stopped utterance stale. The retry is
            // delayed by a backoff based on the retry count.
            VoiceSpeechFailureRecovery.Retry -> {
                activeChunkRetryCount += 1
                activeChunkAttempt += 1
                runCatching { tts?.stop() }
                scheduleSpeechRetry(
                    token = request.token,
                    index = activeChunkIndex,
                    attempt = activeChunkAttempt,
                    delayMillis = transientSpeechRetryDelayMillis(activeChunkRetryCount),
                )
            }
            // Switches to any on-device voice and makes that choice sticky for later requests with
            // the same preferred name, then retries after 120 ms. If no such voice can be set, the
            // original error is reported.
            VoiceSpeechFailureRecovery.LocalFallback -> {
                val engine = tts
                activeChunkAttempt += 1
                runCatching { engine?.stop() }
                val voiceError = if (engine != null) {
                    configureSpeechVoice(
                        engine = engine,
                        requireOnDevice = true,
                        preferredVoiceName = null,
                    )
                } else {
                    VoiceSpeechError.InitializationFailed
                }
                if (voiceError == null) {
                    activeUsingLocalFallback = true
                    stickyLocalFallback = true
                    stickyLocalFallbackPreferredVoiceName = request.preferredVoiceName
                    scheduleSpeechRetry(request.token, activeChunkIndex, activeChunkAttempt, delayMillis = 120L)
                } else {
                    fail(request.token, error)
                }
            }
            VoiceSpeechFailureRecovery.Fail -> fail(request.token, error)
        }
    }

    /**
     * At most one retry is scheduled at a time; scheduling cancels any earlier one. Synthesizing
     * is reported at once so the status does not stall while the retry waits.
     */
    private fun scheduleSpeechRetry(token: Long, index: Int, attempt: Int, delayMillis: Long) {
        cancelSpeechRetry()
        callbacks.onStatus(token, VoiceSpeechStatus.Synthesizing)
        // lateinit lets the runnable compare itself with the stored reference.
        lateinit var retry: Runnable
        retry = Runnable {
            if (speechRetryRunnable !== retry) return@Runnable
            speechRetryRunnable = null
            val request = activeRequest
            // The retry runs only if the same request, token, chunk and attempt are still current;
            // any stop, failure or later attempt drops it.
            if (
                closed ||
                request?.token != token ||
                tokenCounter.get() != token ||
                activeChunkIndex != index ||
                activeChunkAttempt != attempt
            ) {
                return@Runnable
            }
            speakActiveChunk(queueMode = TextToSpeech.QUEUE_FLUSH)
        }
        speechRetryRunnable = retry
        mainHandler.postDelayed(retry, delayMillis)
    }

    private fun cancelSpeechRetry() {
        speechRetryRunnable?.let(mainHandler::removeCallbacks)
        speechRetryRunnable = null
    }

    private fun interruptForAudioFocusLoss() {
        // Only active speech is interrupted; a request still pending is not affected by focus
        // loss.
        val token = activeRequest?.token ?: return
        if (acceptsSpeechCallback(token)) fail(token, VoiceSpeechError.AudioFocusLost)
    }

    private fun fail(token: Long, error: VoiceSpeechError) {
        val isCurrent = pendingRequest?.token == token || activeRequest?.token == token
        // A stale token, or a token belonging to neither pending nor active, is ignored, so late
        // errors cannot end a newer request.
        if (tokenCounter.get() != token || !isCurrent) return
        // Read before resetActiveSpeechProgress clears it.
        val failedWithLocalFallback = activeUsingLocalFallback
        cancelSpeechRetry()
        pendingRequest = null
        activeRequest = null
        resetActiveSpeechProgress()
        runCatching { tts?.stop() }
        abandonAudioFocus()
        // These errors point to a broken engine or voice setup, so the engine is discarded and the
        // next request builds a new one.
        if (
            error == VoiceSpeechError.InitializationFailed ||
            error == VoiceSpeechError.LanguageUnavailable ||
            error == VoiceSpeechError.ServiceUnavailable
        ) {
            resetTtsInitialization()
        }
        // When speech fails while in fallback, the sticky fallback is dropped so the next request
        // starts from its own voice settings.
        if (
            failedWithLocalFallback &&
            (
                error == VoiceSpeechError.InitializationFailed ||
                    error == VoiceSpeechError.LanguageUnavailable ||
                    error == VoiceSpeechError.OnDeviceVoiceUnavailable ||
                    error == VoiceSpeechError.ServiceUnavailable ||
                    error == VoiceSpeechError.SynthesisFailed
            )
        ) {
            clearStickyLocalFallback()
        }
        callbacks.onError(token, error)
        callbacks.onStatus(token, VoiceSpeechStatus.Idle)
    }

    private fun stopOnMain(notifyIdle: Boolean, invalidateToken: Boolean) {
        // The token is read before the fields are cleared, so the Idle status can name the request
        // that was stopped.
        val token = activeRequest?.token ?: pendingRequest?.token
        if (invalidateToken) tokenCounter.incrementAndGet()
        cancelSpeechRetry()
        pendingRequest = null
        activeRequest = null
        resetActiveSpeechProgress()
        runCatching { tts?.stop() }
        abandonAudioFocus()
        // An engine that is still initializing is discarded; the generation bump makes its later
        // init callback return early.
        if (!ttsReady && tts != null) resetTtsInitialization()
        if (notifyIdle && token != null && !closed) callbacks.onStatus(token, VoiceSpeechStatus.Idle)
    }

    private fun resetTtsInitialization() {
        initializationGeneration += 1L
        ttsReady = false
        val engine = tts
        tts = null
        runCatching { engine?.shutdown() }
    }

    private fun resetActiveSpeechProgress() {
        activeChunkIndex = 0
        activeChunkAttempt = 0
        activeChunkRetryCount = 0
        activeChunkResumeOffset = 0
        activeAttemptBaseOffset = 0
        activeAttemptStarted = false
        activeUsingLocalFallback = false
    }

    private fun clearStickyLocalFallback() {
        stickyLocalFallback = false
        stickyLocalFallbackPreferredVoiceName = null
    }

    internal fun acceptsSpeechCallback(token: Long): Boolean {
        // True only for the active request whose token is still the latest issued and before
        // close.
        return !closed && activeRequest?.token == token && tokenCounter.get() == token
    }

    /**
     * The lastIndex check also rejects ids whose chunk count does not match the active request.
     */
    internal fun acceptsSpeechCallback(id: VoiceUtteranceId): Boolean {
        val request = activeRequest ?: return false
        return acceptsSpeechCallback(id.token) &&
            id.index == activeChunkIndex &&
            id.attempt == activeChunkAttempt &&
            id.lastIndex == request.chunks.lastIndex
    }

    /**
     * Returns null when a voice was set, or the error to report otherwise. Voices flagged as not
     * installed are skipped, and the remaining ones are matched by name after
     * resolveFentatroVoiceName chooses among their descriptors.
     */
    private fun configureSpeechVoice(
        engine: TextToSpeech,
        requireOnDevice: Boolean,
        preferredVoiceName: String?,
    ): VoiceSpeechError? {
        val voices = runCatching { engine.voices }.getOrNull().orEmpty().filterNot { voice ->
            voice.features.orEmpty().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
        }
        val descriptors = voices.map { voice ->
            FentatroVoiceDescriptor(
                name = voice.name,
                languageTag = voice.locale.toLanguageTag(),
                networkConnectionRequired = voice.isNetworkConnectionRequired,
                quality = voice.quality,
                latency = voice.latency,
            )
        }
        val selectedName = resolveFentatroVoiceName(descriptors, preferredVoiceName, requireOnDevice)
        val selectedVoice = selectedName?.let { name -> voices.firstOrNull { it.name == name } }
        if (selectedVoice == null) {
            return if (requireOnDevice) {
                VoiceSpeechError.OnDeviceVoiceUnavailable
            } else {
                VoiceSpeechError.LanguageUnavailable
            }
        }
        // An exception from setVoice is treated the same as an ERROR result.
        val result = runCatching { engine.setVoice(selectedVoice) }.getOrDefault(TextToSpeech.ERROR)
        return when (result) {
            TextToSpeech.ERROR ->
                if (requireOnDevice) {
                    VoiceSpeechError.OnDeviceVoiceUnavailable
                } else {
                    VoiceSpeechError.LanguageUnavailable
                }
            else -> null
        }
    }

    private fun abandonAudioFocus() {
        // Focus is released at most once for each grant.
        if (!focusHeld) return
        focusHeld = false
        runCatching { audioManager.abandonAudioFocusRequest(audioFocusRequest) }
    }

    internal fun onMain(block: () -> Unit) {
        // On the main thread the block runs immediately, so main-thread callers see state changes
        // at once; from other threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * The engine calls these methods on its own threads. Each one parses the utterance id, moves
     * to the main thread and checks that the id is still current before touching any state.
     */
    private val progressListener = object : UtteranceProgressListener() {
        override fun onBeginSynthesis(
            utteranceId: String,
            sampleRateInHz: Int,
            audioFormat: Int,
            channelCount: Int,
        ) {
            // Utterance ids that do not parse belong to no request here and are ignored.
            val id = parseUtteranceId(utteranceId) ?: return
            onMain {
                // Synthesizing is reported only until playback of this attempt has begun.
                if (acceptsSpeechCallback(id) && !activeAttemptStarted) {
                    this@AndroidVoiceConversationSpeaker.callbacks.onStatus(id.token, VoiceSpeechStatus.Synthesizing)
                }
            }
        }

        override fun onStart(utteranceId: String) {
            val id = parseUtteranceId(utteranceId) ?: return
            onMain {
                if (acceptsSpeechCallback(id)) {
                    activeAttemptStarted = true
                    this@AndroidVoiceConversationSpeaker.callbacks.onStatus(id.token, VoiceSpeechStatus.Speaking)
                }
            }
        }

        override fun onRangeStart(
            utteranceId: String,
            start: Int,
            end: Int,
            frame: Int,
        ) {
            val id = parseUtteranceId(utteranceId) ?: return
            onMain {
                if (!acceptsSpeechCallback(id)) return@onMain
                val chunk = activeRequest?.chunks?.getOrNull(activeChunkIndex) ?: return@onMain
                // Records how far speech has got so that a retry slice can resume from there.
                activeChunkResumeOffset = advanceVoiceSpeechResumeOffset(
                    currentOffset = activeChunkResumeOffset,
                    attemptBaseOffset = activeAttemptBaseOffset,
                    rangeStart = start,
                    chunkLength = chunk.length,
                )
            }
        }

        override fun onDone(utteranceId: String) {
            val id = parseUtteranceId(utteranceId) ?: return
            onMain {
                if (!acceptsSpeechCallback(id)) return@onMain
                // After the last chunk, focus is released and the caller gets onCompleted followed
                // by Idle.
                if (id.index == id.lastIndex) {
                    activeRequest = null
                    resetActiveSpeechProgress()
                    abandonAudioFocus()
                    this@AndroidVoiceConversationSpeaker.callbacks.onCompleted(id.token)
                    this@AndroidVoiceConversationSpeaker.callbacks.onStatus(id.token, VoiceSpeechStatus.Idle)
                } else {
                    // Per-chunk counters restart for the next chunk. QUEUE_ADD places it after the
                    // audio that has just finished.
                    activeChunkIndex += 1
                    activeChunkAttempt = 0
                    activeChunkRetryCount = 0
                    activeChunkResumeOffset = 0
                    activeAttemptBaseOffset = 0
                    speakActiveChunk(queueMode = TextToSpeech.QUEUE_ADD)
                }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String) {
            val id = parseUtteranceId(utteranceId) ?: return
            // The legacy callback carries no error code, so it fails the request at once without
            // any retry.
            onMain { if (acceptsSpeechCallback(id)) fail(id.token, VoiceSpeechError.SynthesisFailed) }
        }

        override fun onError(utteranceId: String, errorCode: Int) {
            val id = parseUtteranceId(utteranceId) ?: return
            onMain {
                if (!acceptsSpeechCallback(id)) return@onMain
                val error = mapVoiceSpeechSynthesisError(errorCode)
                // Only errors classed as transient go through the retry and fallback policy; all
                // others fail right away.
                if (isTransientVoiceSpeechError(error)) {
                    retryTransientSpeechFailure(id = id, error = error)
                } else {
                    fail(id.token, error)
                }
            }
        }
    }

}
